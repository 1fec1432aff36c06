package com.obtarel.west.lcd.sdk.internal.billing.client;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store signed it: the purchase JSON, its signature, and the sku and token read
 * from that JSON.
 */
public class Purchase {
    private final String data;
    private final String signature;
    private final String sku;
    private final String token;

    public Purchase(String data, String signature) throws JSONException {
        JSONObject json = new JSONObject(data);
        this.data = data;
        this.signature = signature;
        this.sku = json.getString("productId");
        this.token = json.optString("purchaseToken");
    }

    public String getData() {
        return data;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
