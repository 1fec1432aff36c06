/*
 * Robolectric tests for in-app billing through the Play Store, using a fake
 * PlayStoreBillingService installed by the host under production config. A full purchase goes from
 * the purchase page through SDKWebViewProxyActivity and the store's buy screen, then is credited
 * on the server and consumed in the store. The tests also cover a buy screen the user leaves
 * without paying, recovery of a paid purchase that was never credited, and sku details queried in
 * batches. They also cover setup failing without a store and a second purchase flow started while
 * one is running. By default the fake store's buy screen does not pay; PayingStore switches that
 * on.
 */
package com.obtarel.west.lcd.sdk.internal.billing;

import static host.LcdHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBillingService;
import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.bank.VCBundle;
import com.obtarel.west.lcd.sdk.bank.Wallet;
import com.obtarel.west.lcd.sdk.internal.billing.client.Inventory;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewProxyActivity;

import host.LcdHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import lcdserver.LcdPage;
import lcdserver.LcdServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private Activity activity;
    private LcdServer server;
    private PlayStoreBillingService store;

    /** The user pays on the buy screen: the switch that only tests may make. */
    private static final class PayingStore extends PlayStoreBillingService {
        PayingStore(Activity activity) {
            super(activity);
        }

        @Override
        protected boolean pays(String sku) {
            // Every sku counts as paid, so the buy screen returns a successful purchase.
            return true;
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = LcdHost.start();
        server = LcdServer.current();
        server.addBundle("coins_100", 0.99, "coin", 100);
        LcdHost.openSession(activity, new LcdHost.Events());
        // Production config sends bundle listing and purchases through the installed store instead
        // of the sandbox path.
        LcdHost.useProductionConfig();
    }

    @Test
    public void paidPurchaseGoesThroughTheProxyActivityAndIsCreditedAndConsumed() throws Exception {
        store = LcdHost.installPlayStore(new PayingStore(activity));
        store.addProduct("coins_100", "100 Coins", "A pile", 990000, "USD");

        LcdHost.WalletResult result = purchase();

        assertNull(result.error);
        assertEquals(100, result.wallet.getBalance());
        // The transaction id comes from the store's receipt, which starts with "GPA.".
        assertTrue(result.wallet.getTransactions().get(0).getTransactionId().startsWith("GPA."));
        // An empty owned-item list after the purchase shows that the store purchase was consumed.
        assertTrue(store.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void unpaidPurchaseReachesThePageAsACancel() throws Exception {
        store = LcdHost.installPlayStore(new PlayStoreBillingService(activity));
        store.addProduct("coins_100", "100 Coins", "", 990000, "USD");

        LcdHost.WalletResult result = purchase();

        assertEquals(LCDError.ErrorType.USER_CANCEL, result.error.getErrorType());
        assertEquals(1, result.error.getErrorCode());
        // The server balance stays 0, so nothing was credited for the cancelled buy.
        assertEquals(0, server.balance(LCDSDK.getCurrentUser().getUserId()));
    }

    @Test
    public void pendingReceiptIsRecoveredAndConsumed() throws Exception {
        store = LcdHost.installPlayStore(new PayingStore(activity));
        store.addProduct("coins_100", "100 Coins", "", 990000, "USD");
        // Buys directly through the store, outside the SDK. This leaves a paid receipt that has
        // not been credited or consumed.
        PendingIntent buy = store.getBuyIntent(3, activity.getPackageName(), "coins_100", "inapp", "").getParcelable("BUY_INTENT");
        store.buyScreenResult(shadowOf(buy).getSavedIntent());

        LcdHost.WalletResult result = new LcdHost.WalletResult();
        VCBundle.recoverPurchased(activity, result);
        LcdPage.current().play(server);
        // Recovery finds the receipt, credits its bundle and consumes it.
        await(() -> result.done);

        assertNull(result.error);
        assertEquals(100, result.wallet.getBalance());
        assertEquals("coins_100", result.wallet.getTransactions().get(0).getSku());
        assertTrue(store.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void queryInventoryAsksTheStoreInBatchesOfTwenty() throws Exception {
        store = LcdHost.installPlayStore(new PlayStoreBillingService(activity));
        List<String> skus = new ArrayList<String>();
        // 45 skus are more than two batches of twenty, with five left over. Every one must come
        // back with its title.
        for (int i = 0; i < 45; i++) {
            skus.add("sku_" + i);
            // Prices are in micros: sku_i costs i dollars.
            store.addProduct("sku_" + i, "Item " + i, "", 1000000L * i, "USD");
        }
        // Holds an Inventory, an exception from the query or a setup error. The cast below fails
        // the test unless it is an Inventory.
        AtomicReference<Object> outcome = new AtomicReference<Object>();
        BillingManager.setup(activity, new BillingManager.SetupCallback() {
            @Override
            public void onReady(BillingManager manager) {
                try {
                    outcome.set(manager.queryInventory(true, skus));
                } catch (Exception e) {
                    outcome.set(e);
                }
            }

            @Override
            public void onError(LCDError error) {
                outcome.set(error);
            }
        });
        await(() -> outcome.get() != null);

        Inventory inventory = (Inventory) outcome.get();
        for (int i = 0; i < 45; i++) {
            assertEquals("Item " + i, inventory.getSkuDetails("sku_" + i).getTitle());
        }
    }

    @Test
    public void withoutTheStoreSetupFailsAndASecondPurchaseDuringOneIsAConflict() throws Exception {
        AtomicReference<LCDError> unavailable = new AtomicReference<LCDError>();
        // No store is installed yet, so setup reports an error with code 3.
        BillingManager.setup(activity, new BillingResponder(null) {
            @Override
            public void onError(LCDError error) {
                unavailable.set(error);
            }
        });
        await(() -> unavailable.get() != null);
        assertEquals(3, unavailable.get().getErrorCode());

        store = LcdHost.installPlayStore(new PlayStoreBillingService(activity));
        store.addProduct("coins_100", "100 Coins", "", 990000, "USD");
        AtomicReference<LCDError> conflict = new AtomicReference<LCDError>();
        BillingManager.setup(activity, new BillingResponder(null) {
            @Override
            public void onReady(BillingManager manager) {
                BillingManager.ResultCallback ignored = new BillingManager.ResultCallback() {
                    @Override
                    public void onSuccess(String signedData) {
                    }

                    @Override
                    public void onError(LCDError error) {
                        conflict.set(error);
                    }
                };
                // The second launch starts while the first flow is still open and is refused with
                // 409.
                manager.launchPurchaseFlow("coins_100", ignored);
                manager.launchPurchaseFlow("coins_100", ignored);
            }
        });
        await(() -> conflict.get() != null);
        assertEquals(409, conflict.get().getErrorCode());
    }

    /** Buys the bundle through the purchase page, the proxy activity and the store's buy screen. */
    private LcdHost.WalletResult purchase() throws Exception {
        // Lists the bundles first, so the purchase below targets the first bundle, coins_100.
        AtomicReference<List<VCBundle>> bundles = new AtomicReference<List<VCBundle>>();
        VCBundle.getAsList(activity, (list, error) -> bundles.set(list));
        await(() -> bundles.get() != null);
        LcdHost.WalletResult result = new LcdHost.WalletResult();
        bundles.get().get(0).purchase(activity, result);
        LcdPage.current().play(server);

        ActivityController<SDKWebViewProxyActivity> controller = LcdHost.proxyController(activity);
        // The proxy activity launches the store's buy screen through an intent sender. Waiting for
        // that request shows it has started.
        await(() -> shadowOf(controller.get()).getLastIntentSenderRequest() != null);
        Intent buyScreen = shadowOf(activity.getApplication()).getNextStartedActivity();
        // The system recreates the proxy, on rotation for example, while the buy screen is shown.
        SDKWebViewProxyActivity proxy = controller.recreate().get();
        // No second buy screen is launched after the proxy is recreated.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        Intent answer = store.buyScreenResult(buyScreen);
        // The store's answer is delivered to the recreated proxy with request code 809 and the
        // resultCode the store put in the intent.
        proxy.onActivityResult(809, answer.getIntExtra("resultCode", 0), answer);
        await(() -> result.done);
        // The proxy finishes itself once the purchase result has been handled.
        assertTrue(proxy.isFinishing());
        return result;
    }
}
