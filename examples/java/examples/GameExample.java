/*
 * Plays a game's calls against the LCD SDK under Robolectric. Two bundles are added to the current
 * LcdServer and a session is opened, then an event report, a balance query and a bundle listing
 * run one after another. Each callback sets its own AtomicBoolean, and await on that flag holds
 * the test until the callback has run, so each call starts only after the previous answer arrived.
 */
package examples;

import static host.LcdHost.await;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.bank.VCBundle;
import com.obtarel.west.lcd.sdk.bank.Wallet;

import host.LcdHost;

import java.util.concurrent.atomic.AtomicBoolean;

import lcdserver.LcdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A game using the LCD SDK against the server stand-in: init and resume, an event, the balance and
 * the bundle list. Run: mvn -q -Pexamples test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void play() throws Exception {
        Activity activity = LcdHost.start();
        LcdServer.current().addBundle("coins_100", 0.99, "coin", 100);
        LcdServer.current().addBundle("coins_500", 4.99, "coin", 500);

        // The user id and access token are read straight after this call, with no await between.
        LcdHost.openSession(activity, new LcdHost.Events());
        System.out.println("session: user " + LCDSDK.getCurrentUser().getUserId() + ", token " + LCDSDK.getAccessToken());

        // A holder object is used because the lambda cannot assign a local, and the callback may
        // run on a thread other than the test's.
        AtomicBoolean reported = new AtomicBoolean();
        // The third and fifth arguments are null and the fourth is JSON text. The callback
        // receives only the error.
        LCDSDK.reportEvent("tutorial", "done", null, "{\"steps\":5}", null, error -> {
            System.out.println("event reported, error: " + error);
            reported.set(true);
        });
        await(reported::get);

        AtomicBoolean balance = new AtomicBoolean();
        Wallet.getCurrentBalance(activity, (wallet, error) -> {
            System.out.println("balance: " + wallet.getBalance() + " " + wallet.getCurrency() + ", error: " + error);
            balance.set(true);
        });
        await(balance::get);

        AtomicBoolean listed = new AtomicBoolean();
        VCBundle.getAsList(activity, (bundles, error) -> {
            // An empty list prints nothing but still sets listed, so the wait ends either way.
            for (VCBundle bundle : bundles) {
                System.out.println("bundle: " + bundle.getSKU() + " " + bundle.getValue() + " " + bundle.getCurrency()
                        + " for " + bundle.getDisplayPrice());
            }
            listed.set(true);
        });
        await(listed::get);
    }
}
