/*
 * Serves the billing calls from in-memory maps: addProduct fills the catalog that getSkuDetails
 * and getBuyIntent read, and buyScreenResult, called by a test in place of the buy screen, records
 * a purchase only when pays returns true; getPurchases then lists it and consumePurchase removes
 * it by token.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's in-app billing service. It lists the details of the products the
 * host registers, owns nothing until a purchase is paid, and answers every purchase unpaid: the
 * buy screen ends cancelled. Only a subclass among the tests may pay, by overriding pays().
 */
public class PlayStoreBillingService extends IInAppBillingService.Stub {
    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";

    static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
            DEVELOPER_ERROR = 5, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    /** Owned purchases by sku: the purchase data and its signature. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    public PlayStoreBillingService(Context context) {
        this.context = context.getApplicationContext();
    }

    public void addProduct(String sku, String title, String description, long priceMicros, String currencyCode)
            throws JSONException {
        JSONObject details = new JSONObject();
        details.put("productId", sku);
        details.put("type", "inapp");
        details.put("title", title);
        details.put("description", description);
        details.put("price_amount_micros", priceMicros);
        details.put("price_currency_code", currencyCode);
        details.put("price", currencyCode + " " + priceMicros / 1e6);
        products.put(sku, details);
    }

    /** Whether the user pays for this sku on the buy screen: never, unless a test says so. */
    protected boolean pays(String sku) {
        return false;
    }

    /**
     * The buy screen's answer to the intent that getBuyIntent handed out: RESULT_CANCELED when the
     * user does not pay, else RESULT_OK with the now owned purchase's data and signature.
     */
    public Intent buyScreenResult(Intent buyIntent) throws JSONException {
        String sku = buyIntent.getStringExtra("sku");
        Intent result = new Intent();
        if (!pays(sku)) {
            result.putExtra("RESPONSE_CODE", USER_CANCELED);
            result.putExtra("resultCode", Activity.RESULT_CANCELED);
            return result;
        }
        JSONObject purchase = new JSONObject();
        purchase.put("orderId", "GPA." + UUID.randomUUID());
        purchase.put("packageName", buyIntent.getStringExtra("packageName"));
        purchase.put("productId", sku);
        purchase.put("purchaseTime", System.currentTimeMillis());
        purchase.put("purchaseState", 0);
        purchase.put("developerPayload", buyIntent.getStringExtra("developerPayload"));
        purchase.put("purchaseToken", UUID.randomUUID().toString());
        String data = purchase.toString();
        String signature = sign(data);
        owned.put(sku, new String[] {data, signature});
        result.putExtra("RESPONSE_CODE", OK);
        result.putExtra("INAPP_PURCHASE_DATA", data);
        result.putExtra("INAPP_DATA_SIGNATURE", signature);
        result.putExtra("resultCode", Activity.RESULT_OK);
        return result;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null || skus.size() > 20) {
            answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            if (products.containsKey(sku)) {
                details.add(products.get(sku).toString());
            }
        }
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!products.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
            return answer;
        }
        if (owned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
            return answer;
        }
        Intent buy = new Intent(ACTION_BUY).putExtra("sku", sku).putExtra("packageName", packageName)
                .putExtra("developerPayload", developerPayload);
        answer.putInt("RESPONSE_CODE", OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Type and continuationToken are ignored: every owned sku comes back in one page with no
        // INAPP_CONTINUATION_TOKEN, while the Play Store lists by type and may page.
        ArrayList<String> skus = new ArrayList<String>(owned.keySet());
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> entry : owned.entrySet()) {
            try {
                if (new JSONObject(entry.getValue()[0]).getString("purchaseToken").equals(purchaseToken)) {
                    owned.remove(entry.getKey());
                    return OK;
                }
            } catch (JSONException e) {
                return DEVELOPER_ERROR;
            }
        }
        return ITEM_NOT_OWNED;
    }

    /**
     * The signature is a Base64 SHA-256 digest of the data with no key, so a check against the
     * app's public key fails; the Play Store signs with the app's RSA key.
     */
    private static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
