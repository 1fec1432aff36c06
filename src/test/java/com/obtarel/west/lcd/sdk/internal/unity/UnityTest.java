/*
 * Drives the Unity bridge against the in-process LCD server and page, and reads each message sent
 * to Unity back from log lines tagged Unity, written as target, colon, space and payload. setUp
 * inits the SDK with the Unity event handler, plays the page until a token exists and then clears
 * the log. Tests call UnityWrapper entry points with a request argument and a Unity object name,
 * then check the payload that reached that object's onSuccess or onFailure.
 */
package com.obtarel.west.lcd.sdk.internal.unity;

import static host.LcdHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.web.SdkWebViewManager;

import host.LcdHost;

import java.util.List;
import java.util.stream.Collectors;

import lcdserver.LcdPage;
import lcdserver.LcdServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityTest {
    private Activity activity;
    private LcdServer server;

    @Before
    public void setUp() throws Exception {
        activity = LcdHost.start();
        server = LcdServer.current();
        server.addBundle("coins_100", 0.99, "coin", 100);
        LCDSDK.init(activity, UnityEventHandler.getInstance());
        LcdPage.current().play(server);
        await(() -> LCDSDK.getAccessToken() != null);
        // Drops the capability, process and session messages that init logged, so message() sees
        // only what each test causes.
        ShadowLog.clear();
    }

    @Test
    public void initSendsCapabilitiesThenTheSessionAndErrorsReachUnity() throws Exception {
        // A fresh host and a second init, so the capability and STARTED messages cleared in setUp
        // are logged again.
        activity = LcdHost.start();
        LCDSDK.init(activity, UnityEventHandler.getInstance());
        JSONObject capabilities = new JSONObject(message("LCDUnityEventHandler.OnCapabilitiesUpdate"));
        assertEquals(LCDSDK.isSandbox(), capabilities.getBoolean("sandbox"));
        assertEquals(LCDSDK.getSDKVersion(), capabilities.getString("sdkVersion"));
        assertTrue(capabilities.has("fullScreen"));
        assertEquals("STARTED", message("LCDUnityEventHandler.OnSDKWebViewProcess"));

        // Finishing the session page is what yields OnSessionUpdate, carrying the token the SDK
        // now holds.
        LcdPage.current().play(LcdServer.current());
        await(() -> LCDSDK.getAccessToken() != null);
        assertEquals(LCDSDK.getAccessToken(), new JSONObject(message("LCDUnityEventHandler.OnSessionUpdate")).getString("accessToken"));

        // With the server stopped, the work that resume starts cannot reach it, and Unity gets
        // NETWORK_ERROR with code 0.
        LcdServer.current().stop();
        LCDSDK.resume(activity);
        await(() -> !messages("LCDUnityEventHandler.OnSessionError").isEmpty());
        JSONObject error = new JSONObject(message("LCDUnityEventHandler.OnSessionError"));
        assertEquals("NETWORK_ERROR", error.getString("type"));
        assertEquals(0, error.getInt("code"));

        // Direct handler calls: a null second argument still gives a one-key object, and the token
        // object is passed on as given.
        UnityEventHandler.getInstance().onRemoteMessage("hello", null);
        assertEquals("{\"message\":\"hello\"}", message("LCDUnityEventHandler.OnRemoteMessage"));
        UnityEventHandler.getInstance().onGetSocialAccessToken(new JSONObject().put("socialAccessToken", "t"));
        assertEquals("{\"socialAccessToken\":\"t\"}", message("LCDUnityEventHandler.OnGetSocialAccessToken"));
    }

    @Test
    public void openSdkWebViewRepliesWithTheRequestId() throws Exception {
        // The request argument is JSON holding the request id; the reply goes to the named object,
        // here Game.
        UnityWrapper.openSDKWebView(activity, "linkAccount", "{\"requestId\":\"r1\"}", "Game");
        LcdPage.current().play(server);
        assertEquals("r1", new JSONObject(message("Game.onSuccess")).getString("requestId"));

        // These actions only have to reach the page URL. Each page is closed with no result and
        // the web view awaited gone before the next one, because a flow started while another runs
        // is cancelled, as SdkWebViewTest shows.
        for (String action : new String[] {"createSession", "purchase", "loadAccount"}) {
            UnityWrapper.openSDKWebView(activity, action, "{\"requestId\":\"" + action + "\"}", "Game");
            assertTrue(SdkWebViewManager.getInstance().getWebView().getUrl().contains("action=" + action));
            LcdPage.current().close(null);
            await(() -> SdkWebViewManager.getInstance().getWebView() == null);
        }

        // For invitation the whole request JSON comes back unchanged as the success payload.
        UnityWrapper.openSDKWebView(activity, "invitation", "{\"requestId\":\"r2\"}", "Invite");
        LcdPage.current().play(server);
        assertEquals("{\"requestId\":\"r2\"}", message("Invite.onSuccess"));

        // A request argument that is not JSON fails at once with 500 and an empty requestId, since
        // no id could be read.
        UnityWrapper.openSDKWebView(activity, "linkAccount", "not json", "Bad");
        JSONObject failure = new JSONObject(message("Bad.onFailure"));
        assertEquals(500, failure.getInt("code"));
        assertEquals("", failure.getString("requestId"));
    }

    @Test
    public void httpRequestsGoToTheServerAndTheInventoryToTheBundleList() throws Exception {
        // Three requests go out at once; the await counts replies over all three targets instead
        // of assuming an order.
        UnityWrapper.executeSDKHttpRequest(activity, "GET", "/bank/balance", "{\"requestId\":\"b\"}", null, "Bank");
        // An empty request argument and a JSON body that the server records as an event.
        UnityWrapper.executeSDKHttpRequest(activity, "POST", "/analytics/unity/start", "", "{\"payload\":\"p\"}", "Events");
        UnityWrapper.executeSDKHttpRequest(activity, "GET", "/bank/inventory", "{\"requestId\":\"i\"}", null, "Shop");
        await(() -> messages("Bank.onSuccess").size() + messages("Events.onSuccess").size() + messages("Shop.onSuccess").size() == 3);

        assertEquals("{\"balance\":0,\"currency\":\"coin\",\"requestId\":\"b\"}", message("Bank.onSuccess"));
        assertEquals("p", server.events().get(0).getString("payload"));
        JSONObject shop = new JSONObject(message("Shop.onSuccess"));
        assertEquals("coins_100", shop.getJSONArray("items").getJSONObject(0).getString("sku"));
        assertEquals("i", shop.getString("requestId"));

        UnityWrapper.executeSDKHttpRequest(activity, "GET", "/bank/inventory", "", null, "");
        LcdHost.settle();
    }

    @Test
    public void socialAndInvitationEntryPointsReplyToUnity() throws Exception {
        // Here the argument after the app id is the bare request id, not JSON; the reply wraps it
        // as requestId.
        UnityWrapper.getFacebookToken(activity, "fb-app", "f", "Social");
        assertEquals("{\"requestId\":\"f\"}", message("Social.onSuccess"));

        UnityWrapper.openExternalInvitationUI(activity, "CLIPBOARD", "x", "Invite");
        await(() -> !messages("Invite.onSuccess").isEmpty());
        assertEquals("{\"requestId\":\"x\"}", message("Invite.onSuccess"));
        UnityWrapper.openExternalInvitationUI(activity, "CLIPBOARD", null, "NoId");
        await(() -> !messages("NoId.onSuccess").isEmpty());
        assertEquals("{}", message("NoId.onSuccess"));

        UnityWrapper.getGoogleAccount(activity, "c", "Cancel");
        // The positive button declines the pre-permission dialog, yet onSuccess still answers with
        // only the request id. Idling the main looper runs the click's queued work before the
        // check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"requestId\":\"c\"}", message("Cancel.onSuccess"));

        UnityWrapper.getGoogleAccount(activity, "g", "Google");
        // The neutral button goes on to the account picker, whose result the proxy activity gets
        // under request code 100, as SocialAccountTest checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LcdHost.startProxy(activity).onActivityResult(100, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
        await(() -> !messages("Google.onSuccess").isEmpty());
        JSONObject google = new JSONObject(message("Google.onSuccess"));
        assertTrue(google.getString("socialAccessToken").length() > 0);
        assertEquals("g", google.getString("requestId"));
    }

    @Test
    public void returningDuringAnUnfinishedPurchaseEndsItAsACancel() throws Exception {
        // Resume while a purchase page opened through Unity is still up: unlike other hosts, the
        // purchase ends as USER_CANCEL 403 and the process reaches FINISHED.
        UnityWrapper.openSDKWebView(activity, "purchase", "{\"requestId\":\"p\"}", "Shop");
        LCDSDK.resume(activity);
        JSONObject failure = new JSONObject(message("Shop.onFailure"));
        assertEquals("USER_CANCEL", failure.getString("type"));
        assertEquals(403, failure.getInt("code"));
        assertEquals(LCDSDK.SDKWebViewProcess.FINISHED, SdkWebViewManager.getInstance().getProcessState());
    }

    /**
     * Payloads logged for the target, with the target name and the two characters after it
     * stripped; for example, a line Game.onSuccess: {} gives {}.
     */
    private static List<String> messages(String target) {
        return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).filter(m -> m.startsWith(target + ": "))
                .map(m -> m.substring(target.length() + 2)).collect(Collectors.toList());
    }

    /**
     * Newest payload for the target, failing with no plus the target name when none was logged.
     */
    private static String message(String target) {
        List<String> all = messages(target);
        assertTrue("no " + target, !all.isEmpty());
        return all.get(all.size() - 1);
    }
}
