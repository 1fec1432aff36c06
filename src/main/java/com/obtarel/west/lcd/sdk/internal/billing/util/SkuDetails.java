package com.obtarel.west.lcd.sdk.internal.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it.
 */
public class SkuDetails {
    private final String sku;
    private final String title;
    private final String description;
    private final String priceMicros;
    private final String priceCurrencyCode;

    public SkuDetails(String json) throws JSONException {
        JSONObject details = new JSONObject(json);
        sku = details.getString("productId");
        title = details.optString("title");
        description = details.optString("description");
        priceMicros = details.optString("price_amount_micros");
        priceCurrencyCode = details.optString("price_currency_code");
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The price in millionths of the currency unit, as the store sent it, or "" when it sent none.
     */
    public String getPriceMicros() {
        return priceMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
