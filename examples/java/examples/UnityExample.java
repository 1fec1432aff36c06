/*
 * Calls the Unity plug-in's entry points in a game's order under Robolectric. LCDSDK is
 * initialised with UnityEventHandler's singleton, then UnityWrapper sends two HTTP requests, opens
 * a purchase web view and opens an invitation UI. Replies to Unity appear as log lines under
 * UnityPlayer.TAG. The waits look for lines that begin with the name passed as each call's last
 * argument followed by a dot. The page is played after init and after the web view, and every
 * logged message is printed at the end.
 */
package examples;

import static host.LcdHost.await;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.unity.UnityEventHandler;
import com.obtarel.west.lcd.sdk.internal.unity.UnityWrapper;
import com.unity3d.player.UnityPlayer;

import host.LcdHost;

import lcdserver.LcdPage;
import lcdserver.LcdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Unity's part: the activity, the plug-in's entry points in the order a game calls them, and every
 * message that reaches Unity. Run: mvn -q -Pexamples test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void play() throws Exception {
        Activity activity = LcdHost.start();
        LcdServer server = LcdServer.current();
        server.addBundle("coins_10", 1.99, "coin", 10);

        LCDSDK.init(activity, UnityEventHandler.getInstance());
        LcdPage.current().play(server);
        // Init counts as done once an access token exists.
        await(() -> LCDSDK.getAccessToken() != null);

        UnityWrapper.executeSDKHttpRequest(activity, "GET", "/bank/inventory", "{\"requestId\":\"1\"}", null, "Shop");
        UnityWrapper.executeSDKHttpRequest(activity, "GET", "/bank/balance", "{\"requestId\":\"2\"}", null, "Bank");
        // Both requests are sent before waiting, and the wait needs a line for each target.
        await(() -> sent("Shop.") && sent("Bank."));
        UnityWrapper.openSDKWebView(activity, "purchase", "{\"requestId\":\"3\",\"sku\":\"coins_10\"}", "Shop");
        LcdPage.current().play(server);
        // The purchase web view has no wait of its own; only the invitation's reply is awaited.
        UnityWrapper.openExternalInvitationUI(activity, "CLIPBOARD", "4", "Invite");
        await(() -> sent("Invite."));

        ShadowLog.getLogsForTag(UnityPlayer.TAG).forEach(log -> System.out.println("to Unity: " + log.msg));
    }

    /**
     * Matches by prefix against every line logged so far under UnityPlayer.TAG.
     */
    private static boolean sent(String prefix) {
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().anyMatch(log -> log.msg.startsWith(prefix));
    }
}
