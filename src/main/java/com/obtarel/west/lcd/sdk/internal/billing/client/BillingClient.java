/*
 * Wraps a bound IInAppBillingService for inapp items. startSetup binds through the application
 * context and, once connected, checks billing support; setupDone is set only when that check
 * returns RESPONSE_OK. queryInventory, consumeAsync and launchPurchaseFlow test setupDone first.
 * asyncOperation names the one consume or purchase in progress. It is cleared when consumeAsync
 * reports, when launchPurchaseFlow fails early, or when handleActivityResult takes the buy
 * screen's answer. dispose unbinds and resets setup and the pending listener, so startSetup can
 * run again.
 */
package com.obtarel.west.lcd.sdk.internal.billing.client;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.obtarel.west.lcd.sdk.internal.billing.util.SkuDetails;
import com.obtarel.west.lcd.sdk.internal.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play Store's in-app billing service (version 3) for in-app products. startSetup
 * binds to the service; every other call needs setup to have succeeded, and a purchase or consume
 * cannot start while another one runs. Both break those rules with IllegalStateException.
 */
public class BillingClient {
    private static final String TAG = BillingClient.class.getSimpleName();
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Context context;
    /**
     * Null until the connection comes up, and null again after a disconnect or dispose.
     */
    private IInAppBillingService service;
    private ServiceConnection connection;
    private boolean setupDone = false;
    private boolean debugLogging = false;
    /**
     * Name of the consume or purchase in progress, or null when none is running.
     */
    private String asyncOperation;

    /**
     * Request code and listener of the pending purchase. handleActivityResult answers only a
     * result that matches them.
     */
    private int purchaseRequestCode;
    private PurchaseListener purchaseListener;

    public BillingClient(Context context) {
        // The application context keeps the binding when the proxy activity is recreated.
        this.context = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final SetupListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface gives null for a null binder, and that case is reported as billing
                // unavailable.
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onSetupFinished(new BillingResult(BillingResult.RESPONSE_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Support for inapp at API version 3 is checked before setupDone is set. If
                    // the device answers anything but RESPONSE_OK, the client never becomes
                    // usable.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BillingResult.RESPONSE_OK) {
                        listener.onSetupFinished(new BillingResult(response, "Billing v3 is not supported."));
                        return;
                    }
                    setupDone = true;
                    listener.onSetupFinished(new BillingResult(BillingResult.RESPONSE_OK, "Setup successful."));
                } catch (RemoteException e) {
                    listener.onSetupFinished(new BillingResult(BillingResult.REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service is cleared. The connection stays registered, so the system may
                // reconnect and call onServiceConnected again.
                service = null;
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package limits the bind to the com.android.vending service.
        intent.setPackage("com.android.vending");
        // When bindService returns false, no connection callback will come, so the failure is
        // reported here. connection is cleared so dispose does not unbind it.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onSetupFinished(new BillingResult(BillingResult.RESPONSE_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * The purchases the user owns and, when querySkuDetails is set, the store's details of the
     * given skus.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> skus) throws BillingException {
        checkSetupDone("queryInventory");
        Inventory inventory = new Inventory();
        try {
            // A null continuation token asks for owned purchases from the start.
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != BillingResult.RESPONSE_OK) {
                throw new BillingException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are paired by index, so purchase i gets signature i.
            for (int i = 0; i < data.size(); i++) {
                inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
            }

            // With querySkuDetails false or an empty skus list, only owned purchases are filled
            // in.
            if (querySkuDetails && !skus.isEmpty()) {
                Bundle query = new Bundle();
                // Copied into an ArrayList because putStringArrayList takes only that type.
                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
                Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
                response = details.getInt("RESPONSE_CODE");
                if (response != BillingResult.RESPONSE_OK) {
                    throw new BillingException(response, "Error refreshing inventory (querying prices of items).");
                }
                for (String json : details.getStringArrayList("DETAILS_LIST")) {
                    inventory.addSkuDetails(new SkuDetails(json));
                }
            }
        } catch (RemoteException e) {
            // Remote and JSON failures are rethrown as BillingException with the client's own
            // negative codes, and the cause is kept.
            throw new BillingException(BillingResult.REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new BillingException(BillingResult.BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        if (debugLogging) {
            Logger.debug(TAG, "Inventory queried for " + skus.size() + " skus");
        }
        return inventory;
    }

    /**
     * Consumes each purchase off the UI thread, then reports one result for each on it.
     */
    public void consumeAsync(final List<Purchase> purchases, final ConsumeListener listener) {
        checkSetupDone("consume");
        // Setup is checked before the flag is set, so a client that is not set up throws without
        // marking a consume in progress.
        flagStartAsync("consume");
        new AsyncTask<Void, Void, List<BillingResult>>() {
            @Override
            protected List<BillingResult> doInBackground(Void... params) {
                List<BillingResult> results = new ArrayList<BillingResult>();
                // Purchases are consumed one at a time in list order, so results.get(i) belongs to
                // purchases.get(i).
                for (Purchase purchase : purchases) {
                    results.add(consume(purchase));
                }
                return results;
            }

            @Override
            protected void onPostExecute(List<BillingResult> results) {
                // The flag is cleared before the listener runs, so the listener may start another
                // consume or purchase.
                asyncOperation = null;
                listener.onConsumeFinished(purchases, results);
            }
        }.execute();
    }

    private BillingResult consume(Purchase purchase) {
        String token = purchase.getToken();
        // A purchase with no token gets MISSING_TOKEN and is not sent to the store, and the loop
        // goes on with the rest.
        if (token == null || token.isEmpty()) {
            return new BillingResult(BillingResult.MISSING_TOKEN, "Purchase of " + purchase.getSku() + " has no token");
        }
        try {
            int response = service.consumePurchase(API_VERSION, context.getPackageName(), token);
            if (response == BillingResult.RESPONSE_OK) {
                return new BillingResult(response, "Successful consume of sku " + purchase.getSku());
            }
            return new BillingResult(response, "Error consuming sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new BillingResult(BillingResult.REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
        }
    }

    /**
     * Starts the store's buy screen for result; its answer comes back through
     * handleActivityResult with the same request code.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener) {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        try {
            // The last argument is the developer payload, passed as an empty string.
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = buy.getInt("RESPONSE_CODE");
            if (response != BillingResult.RESPONSE_OK) {
                // An early failure clears the flag itself, because no activity result will come to
                // clear it.
                asyncOperation = null;
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // Stored before the intent starts, so handleActivityResult can match the answer when
            // it arrives.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // All flag masks and values are zero, and the empty Intent adds no fill-in extras.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            asyncOperation = null;
            // The listener was already stored, so it is cleared too; otherwise a stray result with
            // the same request code would reach it.
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(BillingResult.SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            asyncOperation = null;
            listener.onPurchaseFinished(new BillingResult(BillingResult.REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Turns the buy screen's answer into a purchase or an error. Returns false for a result this
     * client did not ask for.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Both are checked so that a result for another request, or one arriving after the answer
        // was handled, returns false.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        PurchaseListener listener = purchaseListener;
        // Cleared before the listener is called, so the listener can start a new purchase and a
        // repeated result is turned away.
        purchaseListener = null;
        asyncOperation = null;

        if (data == null) {
            listener.onPurchaseFinished(new BillingResult(BillingResult.BAD_RESPONSE, "Null data in purchase result"), null);
            return true;
        }
        // A missing RESPONSE_CODE counts as OK. Example: RESULT_CANCELED with no extra gives
        // USER_CANCELLED (-1005), and with RESPONSE_CODE 1 it gives 1.
        int response = data.getIntExtra("RESPONSE_CODE", BillingResult.RESPONSE_OK);
        if (resultCode == Activity.RESULT_OK && response == BillingResult.RESPONSE_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                if (purchaseData == null || signature == null) {
                    // Missing data or signature goes the same way as unparsable JSON, to
                    // BAD_RESPONSE.
                    throw new JSONException("No purchase data or signature");
                }
                listener.onPurchaseFinished(new BillingResult(BillingResult.RESPONSE_OK, "Success"),
                        new Purchase(purchaseData, signature));
            } catch (JSONException e) {
                listener.onPurchaseFinished(new BillingResult(BillingResult.BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new BillingResult(response != BillingResult.RESPONSE_OK ? response
                    : BillingResult.USER_CANCELLED, "User canceled."), null);
        } else {
            // Any other result code ends as UNKNOWN_PURCHASE_RESPONSE, unless the store sent a
            // non-OK code, which is kept instead.
            listener.onPurchaseFinished(new BillingResult(response != BillingResult.RESPONSE_OK ? response
                    : BillingResult.UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    public void dispose() {
        if (connection != null) {
            // Unbinds only when a bind went through, since a failed bind leaves connection null.
            context.unbindService(connection);
        }
        connection = null;
        service = null;
        setupDone = false;
        purchaseListener = null;
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("Billing client is not set up. Can't perform operation: " + operation);
        }
    }

    private void flagStartAsync(String operation) {
        // Example: while a consume runs, launchPurchaseFlow throws "Can't start launchPurchaseFlow
        // because consume is in progress."
        if (asyncOperation != null) {
            throw new IllegalStateException("Can't start " + operation + " because " + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
    }

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface ConsumeListener {
        void onConsumeFinished(List<Purchase> purchases, List<BillingResult> results);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }
}
