package com.obtarel.west.lcd.sdk.internal.billing.client;

import com.obtarel.west.lcd.sdk.internal.billing.util.SkuDetails;

import java.util.HashMap;
import java.util.Map;

/**
 * What the store told about a set of skus: the products' details and the purchases the user owns,
 * both by sku.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public void addAll(Inventory other) {
        skuDetails.putAll(other.skuDetails);
        purchases.putAll(other.purchases);
    }

    void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
