/*
 * Wraps a BillingClient for the SDK: the static setup method starts the client asynchronously and
 * hands a ready manager to a SetupCallback only when setup succeeds. The manager then queries
 * inventory in batches of 20 skus, packages purchase data and signatures as JSON, consumes
 * purchases and launches purchase flows. Consume and purchase outcomes are turned from
 * BillingResult into ApiError values: failures become LCD_ERROR and other non-success results
 * become USER_CANCEL. The last callback passed to consumePurchases or launchPurchaseFlow is kept
 * so that an activity result with zero codes can report a suspended application to it. All other
 * activity results go to the client.
 */
package com.obtarel.west.lcd.sdk.internal.billing;

import android.app.Activity;
import android.content.Intent;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.billing.client.BillingClient;
import com.obtarel.west.lcd.sdk.internal.billing.client.BillingException;
import com.obtarel.west.lcd.sdk.internal.billing.client.BillingResult;
import com.obtarel.west.lcd.sdk.internal.billing.client.Inventory;
import com.obtarel.west.lcd.sdk.internal.billing.client.Purchase;
import com.obtarel.west.lcd.sdk.internal.common.ApiError;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.model.Capabilities;
import com.obtarel.west.lcd.sdk.internal.web.SdkWebViewManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager
{
    private static final String TAG = BillingManager.class.getSimpleName();
    /**
     * Set to null by dispose.
     */
    private BillingClient helper;
    private Activity activity;

    /**
     * The constructor is private, so a manager exists only after the client reports successful
     * setup. On failure the callback gets an LCD_ERROR carrying the client's response code and
     * message.
     */
    public static void setup(final Activity activity, final SetupCallback callback)
    {
        final BillingClient helper = new BillingClient(activity);
        helper.startSetup(new BillingClient.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result)
            {
                Logger.debug(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    String message = "Problem setting up in-app billing: " + result;
                    Logger.error(TAG, message);
                    ApiError error = new ApiError(LCDError.ErrorType.LCD_ERROR,
                            result.getResponse(), result.getMessage());
                    callback.onError(error);
                    return;
                }

                Logger.debug(TAG, "Setup successful.");

                callback.onReady(new BillingManager(activity, helper));
            }
        });
    }

    private BillingManager(Activity activity, BillingClient helper)
    {
        this.activity = activity;
        this.helper = helper;

        // Extra client logging is turned on only in sandbox or staging configurations.
        if (Capabilities.isSandbox() || Capabilities.isStaging())
            helper.enableDebugLogging(true);
    }

    public Inventory queryInventory(boolean queryItemDetails, List<String> skus) throws BillingException
    {
        // Up to 20 skus go to the client in one call, and its inventory is returned directly.
        if (skus.size() <= 20)
            return helper.queryInventory(queryItemDetails, skus);

        // Larger lists are queried in batches of 20 skus
        List<String> tempSkus = new ArrayList<String>();
        Inventory inventory = new Inventory();
        // With 45 skus, the batch is sent at i=19 and again at i=39, and the last 5 go through the
        // call after the loop. With 40 skus, that final call gets an empty list.
        for (int i=0; i<skus.size(); i++) {
            tempSkus.add(skus.get(i));
            if (i % 20 == 19) {
                inventory.addAll(helper.queryInventory(queryItemDetails, tempSkus));
                tempSkus = new ArrayList<String>();
            }
        }

        inventory.addAll(helper.queryInventory(queryItemDetails, tempSkus));
        return inventory;
    }

    public JSONObject getSignedPurchases(List<String> skus)
            throws BillingException, JSONException
    {
        // Item details are not requested here, because only purchases are read.
        Inventory inventory = queryInventory(false, skus);

        JSONObject result = new JSONObject();
        for (int i=0; i<skus.size(); i++) {
            Purchase p = inventory.getPurchase(skus.get(i));
            if (p != null) {
                JSONObject jsonPurchase = new JSONObject();
                jsonPurchase.put("data", p.getData());
                jsonPurchase.put("signature", p.getSignature());
                // Keyed by sku, the value is the purchase JSON as a string, not a nested object.
                // Skus without a purchase are left out, and a repeated sku rewrites the same key.
                result.put(p.getSku(), jsonPurchase.toString());
            }
        }

        return result;
    }

    public void consumePurchases(List<String> skus, final DoneCallback callback)
            throws BillingException
    {
        // Stored so that ActivityResultListener can report a suspended application to this caller.
        errorCallback = callback;

        // All skus go in one client query here, without queryInventory's batching.
        Inventory inventory = helper.queryInventory(false, skus);

        List<Purchase> purchases = new ArrayList<Purchase>();
        for (int i=0; i<skus.size(); i++) {
            Purchase p = inventory.getPurchase(skus.get(i));
            if (p != null)
                purchases.add(p);
        }

        helper.consumeAsync(purchases, new BillingClient.ConsumeListener()
        {
            @Override
            public void onConsumeFinished(List<Purchase> purchases, List<BillingResult> list)
            {
                // Results are checked in order, and the first non-success ends the callback with a
                // single error. If every result succeeds, or the list is empty, onDone runs.
                for (int i = 0; i < list.size(); i++) {
                    BillingResult res = list.get(i);
                    if (res.isFailure()) {
                        ApiError error = new ApiError(LCDError.ErrorType.LCD_ERROR,
                                res.getResponse(), res.getMessage());
                        callback.onError(error);
                        return;
                    }
                    else if (!res.isSuccess()) {
                        ApiError error = new ApiError(LCDError.ErrorType.USER_CANCEL,
                                res.getResponse(), res.getMessage());
                        callback.onError(error);
                        return;
                    }
                }

                callback.onDone();
            }
        });
    }

    private BillingManager.ErrorCallback errorCallback;
    public void launchPurchaseFlow(String productId, final ResultCallback callback)
    {
        errorCallback = callback;
        // Routes activity results from the web view manager to ActivityResultListener, which
        // forwards them to the client so the purchase flow can finish.
        SdkWebViewManager.getInstance().setActivityResultCallback(new ActivityResultListener());
        try {
            helper.launchPurchaseFlow(activity, productId, 809, new PurchaseCallback(callback));
        }
        catch (IllegalStateException e) {
            // An IllegalStateException from the client is reported as LCD_ERROR with code 409
            // instead of being thrown.
            ApiError error = new ApiError(LCDError.ErrorType.LCD_ERROR, 409, e.getMessage());
            callback.onError(error);
        }
    }

    public void dispose()
    {
        // A second call does nothing, because helper is checked for null.
        if (helper != null)
            helper.dispose();
        helper = null;
    }

    /**
     * Receives activity results on behalf of the client. Its zero-code branch depends on
     * errorCallback having been set by an earlier consume or purchase call.
     */
    private class ActivityResultListener implements SdkWebViewManager.ActivityResultCallback
    {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            if (requestCode == 0 && resultCode == 0) {
                // Zero request and result codes are reported as a suspended application
                if (errorCallback != null) {
                    ApiError error = new ApiError(LCDError.ErrorType.USER_CANCEL, BillingResult.USER_CANCELLED, "Application is suspended");
                    errorCallback.onError(error);
                }
            } else {
                helper.handleActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public class PurchaseCallback implements BillingClient.PurchaseListener
    {
        private BillingManager.ResultCallback callback;

        public PurchaseCallback(BillingManager.ResultCallback callback)
        {
            this.callback = callback;
        }

        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase)
        {
            Logger.debug(TAG, "PurchaseFinishedCallback#onIabPurchaseFinished");

            // The same mapping as in consumePurchases: failure becomes LCD_ERROR, and any other
            // non-success becomes USER_CANCEL.
            if (result.isFailure()) {
                ApiError error = new ApiError(LCDError.ErrorType.LCD_ERROR,
                        result.getResponse(), result.getMessage());
                callback.onError(error);
                return;
            } else if (!result.isSuccess()) {
                ApiError error = new ApiError(LCDError.ErrorType.USER_CANCEL,
                        result.getResponse(), result.getMessage());
                callback.onError(error);
                return;
            }

            // On success, the purchase data and signature reach the caller as one JSON string.
            try {
                JSONObject signedData = new JSONObject();
                signedData.put("data", purchase.getData());
                signedData.put("signature", purchase.getSignature());
                callback.onSuccess(signedData.toString());
            } catch (JSONException e) {
                ApiError error = new ApiError(LCDError.ErrorType.USER_CANCEL,
                        500, e.getMessage());
                callback.onError(error);
            }
        }
    }

    public interface ResultCallback extends ErrorCallback
    {
        void onSuccess(String signedData);
    }

    public interface DoneCallback extends ErrorCallback
    {
        void onDone();
    }

    public interface SetupCallback extends ErrorCallback
    {
        void onReady(BillingManager manager);
    }

    /**
     * This is the shared base type, so that errorCallback can hold any of the three callback
     * kinds.
     */
    public interface ErrorCallback
    {
        void onError(LCDError error);
    }
}
