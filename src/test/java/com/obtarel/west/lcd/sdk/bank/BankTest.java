/*
 * Robolectric tests for VCBundle and Wallet against the host's local server, with an open session.
 * Three bundles are registered. The sandbox tests buy through the purchase page and then read the
 * balance, first online and then with the server stopped. The store test uses production config
 * and a fake Play Store for titles, local prices and a cached list. The recovery tests show how
 * the page's answer to recoverPurchased picks between a fresh wallet, the cached wallet and an
 * error.
 */
package com.obtarel.west.lcd.sdk.bank;

import static host.LcdHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.android.vending.billing.PlayStoreBillingService;
import com.obtarel.west.lcd.sdk.LCDError;

import host.LcdHost;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import lcdserver.LcdPage;
import lcdserver.LcdServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BankTest {
    private Activity activity;
    private LcdServer server;

    @Before
    public void setUp() throws Exception {
        activity = LcdHost.start();
        server = LcdServer.current();
        server.addBundle("coins_100", 0.99, "coin", 100);
        server.addBundle("coins_500", 4.99, "coin", 500);
        server.addBundle("coins_gone", 9.99, "coin", 1000);
        LcdHost.openSession(activity, new LcdHost.Events());
    }

    @Test
    public void sandboxPurchaseThenBalanceThenCachedWalletWhenOffline() throws Exception {
        List<VCBundle> bundles = list();
        assertEquals(3, bundles.size());
        // In sandbox the price comes back as -1, while the display price is still built from the
        // server's price of 0.99.
        assertEquals(-1, bundles.get(0).getPrice(), 0);
        assertEquals("$0.99", bundles.get(0).getDisplayPrice());

        LcdHost.WalletResult bought = new LcdHost.WalletResult();
        // Buys the second bundle, coins_500; the wallet in the answer lists this purchase as its
        // first transaction.
        bundles.get(1).purchase(activity, bought);
        LcdPage.current().play(server);
        await(() -> bought.done);
        assertNull(bought.error);
        assertEquals(500, bought.wallet.getBalance());
        assertEquals("coins_500", bought.wallet.getTransactions().get(0).getSku());

        LcdHost.WalletResult balance = balance();
        assertEquals(500, balance.wallet.getBalance());
        // A balance query returns the total but no transactions.
        assertEquals(0, balance.wallet.getTransactions().size());

        server.stop();
        LcdHost.WalletResult offline = balance();
        // With the server stopped the call reports NETWORK_ERROR but still returns the wallet from
        // the last successful answer, with balance 500.
        assertEquals(LCDError.ErrorType.NETWORK_ERROR, offline.error.getErrorType());
        assertEquals(500, offline.wallet.getBalance());
    }

    @Test
    public void storeListTakesTheStoresDetailsAndKeepsTheLastListOnFailure() throws Exception {
        LcdHost.useProductionConfig();
        // Only two of the three server bundles exist in the store, and the list below has two
        // entries, so coins_gone is dropped.
        PlayStoreBillingService store = LcdHost.installPlayStore(new PlayStoreBillingService(activity));
        store.addProduct("coins_100", "100 Coins", "A pile", 1234567, "EUR");
        store.addProduct("coins_500", "500 Coins", "A heap", 600000000, "JPY");

        List<VCBundle> bundles = list();
        assertEquals(2, bundles.size());
        assertEquals("100 Coins", bundles.get(0).getTitle());
        assertEquals("A pile", bundles.get(0).getDetail());
        // 1234567 micros is 1.234567 EUR. getPrice gives 1.24, above the nearest cent, while
        // getUsdPrice keeps the server's 0.99.
        assertEquals(1.24, bundles.get(0).getPrice(), 0);
        assertEquals("EUR", bundles.get(0).getPriceCode());
        assertEquals(0.99, bundles.get(0).getUsdPrice(), 0);
        // 600000000 micros is 600 JPY, shown with the yen sign and no decimals.
        assertEquals("¥600", bundles.get(1).getDisplayPrice());

        server.stop();
        AtomicReference<LCDError> error = new AtomicReference<LCDError>();
        AtomicReference<List<VCBundle>> cached = new AtomicReference<List<VCBundle>>();
        VCBundle.getAsList(activity, (list, e) -> {
            cached.set(list);
            error.set(e);
        });
        await(() -> cached.get() != null);
        // When the server is unreachable, the same list object from the last success is returned,
        // and no error is reported.
        assertSame(bundles, cached.get());
        assertNull(error.get());
    }

    @Test
    public void recoverPurchasedTakesThePagesWalletOrFallsBack() throws Exception {
        LcdHost.WalletResult recovered = recover(null);
        assertNull(recovered.error);
        // When the page is played normally, the wallet is fresh from the server, with balance 0
        // because nothing was bought.
        assertEquals(0, recovered.wallet.getBalance());

        JSONObject noAnswer = new JSONObject();
        LcdHost.WalletResult cached = recover(noAnswer);
        // A page closed with no data falls back to the cached wallet.
        assertSame(Wallet.getCachedWallet(), cached.wallet);

        // A 409 error counts as success and returns the cached wallet.
        LcdHost.WalletResult conflict = recover(pageError("lcd", 409));
        assertNull(conflict.error);
        assertSame(Wallet.getCachedWallet(), conflict.wallet);

        // A 500 error is reported, and the cached wallet comes with it.
        LcdHost.WalletResult broken = recover(pageError("lcd", 500));
        assertEquals(500, broken.error.getErrorCode());
        assertSame(Wallet.getCachedWallet(), broken.wallet);

        int balanceRequests = count("GET /bank/balance");
        // A 403 error is reported and also triggers exactly one extra balance request.
        LcdHost.WalletResult forbidden = recover(pageError("lcd", 403));
        assertEquals(403, forbidden.error.getErrorCode());
        assertEquals(balanceRequests + 1, count("GET /bank/balance"));
    }

    @Test
    public void recoverPurchasedWithoutACachedWalletFetchesTheBalanceAndCounts409AsSuccess() throws Exception {
        // With no wallet cached yet, a 409 leads to a single balance request, and its wallet is
        // returned without error.
        LcdHost.WalletResult conflict = recover(pageError("lcd", 409));
        assertNull(conflict.error);
        assertEquals(0, conflict.wallet.getBalance());
        assertEquals(1, count("GET /bank/balance"));
    }

    private List<VCBundle> list() {
        AtomicReference<List<VCBundle>> bundles = new AtomicReference<List<VCBundle>>();
        VCBundle.getAsList(activity, (list, error) -> bundles.set(list));
        await(() -> bundles.get() != null);
        return bundles.get();
    }

    private LcdHost.WalletResult balance() {
        LcdHost.WalletResult result = new LcdHost.WalletResult();
        Wallet.getCurrentBalance(activity, result);
        await(() -> result.done);
        return result;
    }

    /** Recovery with the page's own answer (null: the server's page plays it; {}: no data). */
    private LcdHost.WalletResult recover(JSONObject pageAnswer) throws Exception {
        LcdHost.WalletResult result = new LcdHost.WalletResult();
        VCBundle.recoverPurchased(activity, result);
        if (pageAnswer == null) {
            LcdPage.current().play(server);
        } else {
            // An empty JSONObject stands for a page that closes with null.
            LcdPage.current().close(pageAnswer.length() == 0 ? null : pageAnswer);
        }
        await(() -> result.done);
        return result;
    }

    private static JSONObject pageError(String type, int code) throws Exception {
        return new JSONObject().put("error", new JSONObject().put("type", type).put("code", code).put("message", "page error"));
    }

    private int count(String request) {
        return (int) server.requests().stream().filter(request::equals).count();
    }
}
