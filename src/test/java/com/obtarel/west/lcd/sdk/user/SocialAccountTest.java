/*
 * Tests the social sign-in paths: a Google sign-in behind a pre-permission dialog and an account
 * picker, page calls for a Google account or auth token, and a Facebook token read from the result
 * of that app's login activity. Answers that need another activity come back through
 * SDKWebViewProxyActivity, which the tests get from LcdHost.startProxy and feed by hand with
 * onActivityResult. startPage opens a link-account page to make page calls from. click presses a
 * dialog button, then idles the main looper so queued work runs before the next check.
 */
package com.obtarel.west.lcd.sdk.user;

import static host.LcdHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.obtarel.west.lcd.sdk.R;
import com.obtarel.west.lcd.sdk.internal.model.Capabilities;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewProxyActivity;
import com.obtarel.west.lcd.sdk.internal.web.SdkWebViewManager;

import host.LcdHost;

import java.util.concurrent.atomic.AtomicReference;

import lcdserver.LcdPage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialAccountTest {
    private Activity activity;
    /**
     * Set through String.valueOf in the Google tests, so a null result reads as the text null.
     */
    private final AtomicReference<String> token = new AtomicReference<String>();

    @Before
    public void setUp() throws Exception {
        activity = LcdHost.start();
        LcdHost.openSession(activity, new LcdHost.Events());
    }

    @Test
    public void googleAccountAsksFirstThenSignsInAndReturnsTheIdToken() throws Exception {
        SocialAccount.getGoogleAccount(activity, t -> token.set(String.valueOf(t)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.pre_permission_request_dialog_title), shadowOf(dialog).getTitle().toString());
        // Neutral goes ahead; positive declines, as the next test shows.
        click(dialog, AlertDialog.BUTTON_NEUTRAL);

        SDKWebViewProxyActivity proxy = LcdHost.startProxy(activity);
        // The picker was started with request code 100, and the result below must carry the same
        // code.
        assertEquals(100, shadowOf(proxy).getNextStartedActivityForResult().requestCode);
        proxy.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
        await(() -> token.get() != null);

        String idToken = new JSONObject(token.get()).getString("socialAccessToken");
        // The token decodes whole as URL-safe Base64 to JSON claims. Its email must match the
        // picked account, and its aud must match the client id the session page set.
        JSONObject claims = new JSONObject(new String(Base64.decode(idToken, Base64.URL_SAFE)));
        assertEquals("player@example.com", claims.getString("email"));
        assertEquals(Capabilities.getGoogleClientId(), claims.getString("aud"));

        token.set(null);
        // The second call starts the proxy activity straight from the host.
        SocialAccount.getGoogleAccount(activity, t -> token.set(String.valueOf(t)));
        assertTrue(shadowOf(activity).getNextStartedActivity().getComponent().getClassName().endsWith("SDKWebViewProxyActivity"));
    }

    @Test
    public void cancellingThePrePermissionDialogGivesNoToken() {
        SocialAccount.getGoogleAccount(activity, t -> token.set(String.valueOf(t)));
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Declining answers at once with null and starts no activity.
        assertEquals("null", token.get());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pageSignInAnswersTheAccountOrWhyNot() throws Exception {
        LcdPage page = startPage();
        page.call("getGoogleAccount", new JSONObject().put("LOAD_ACCOUNT", true), null);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        SDKWebViewProxyActivity picker = LcdHost.startProxy(activity);
        // With LOAD_ACCOUNT the picker uses request code 101, and the page gets the chosen account
        // name back.
        assertEquals(101, shadowOf(picker).getNextStartedActivityForResult().requestCode);
        picker.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "picked@example.com"));
        assertEquals("javascript:respondToWeb(\"1\", 200, {\"googleAccount\":\"picked@example.com\"});", page.replies().get(0));

        page.call("getGoogleAccount", null, null);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        // A cancelled picker answers the page with 403.
        LcdHost.startProxy(activity).onActivityResult(100, Activity.RESULT_CANCELED, null);
        assertTrue(page.replies().get(1).startsWith("javascript:respondToWeb(\"2\", 403,"));

        page.call("getGoogleAccount", null, null);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        // RESULT_OK without an intent carries no account name and answers 505.
        LcdHost.startProxy(activity).onActivityResult(100, Activity.RESULT_OK, null);
        assertTrue(page.replies().get(2).startsWith("javascript:respondToWeb(\"3\", 505,"));

        page.call("getGoogleAuth", new JSONObject().put("googleAccount", "picked@example.com"), null);
        // getGoogleAuth answers later, hence the wait for the fourth reply.
        await(() -> page.replies().size() == 4);
        assertTrue(page.replies().get(3).startsWith("javascript:respondToWeb(\"4\", 200, {\"token\":\""));
    }

    @Test
    public void facebookTokenNeedsTheAppAndComesFromItsResult() throws Exception {
        // Without the app installed, the direct call answers an empty JSON object and the page
        // call answers 404 with a reason.
        SocialAccount.getFacebookToken(activity, "fb-app", t -> token.set(t));
        assertEquals("{}", token.get());
        LcdPage page = startPage();
        page.call("getFacebookToken", new JSONObject().put("facebookAppId", "fb-app"), null);
        assertEquals("javascript:respondToWeb(\"1\", 404, {\"error\":\"Facebook App is not installed\"});", page.replies().get(0));

        // Adding the app's login activity lets the facebook() calls start it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.facebook.katana", "com.facebook.katana.ProxyAuth"));
        assertEquals("{\"socialAccessToken\":\"fb-token\"}", facebook(new Intent().putExtra("access_token", "fb-token")));
        // No intent, or error_code 200, gives an empty object; another error_code, 190 here, gives
        // an error message.
        assertEquals("{}", facebook(null));
        assertEquals("{}", facebook(new Intent().putExtra("error_code", "200")));
        assertEquals("{\"error\":\"Not user_denied\"}", facebook(new Intent().putExtra("error_code", "190")));
    }

    /**
     * Makes one token request with the app present. It checks that the login intent carries the
     * app id as client_id, passes result to the proxy and returns what the callback got.
     */
    private String facebook(Intent result) {
        token.set(null);
        SocialAccount.getFacebookToken(activity, "fb-app", t -> token.set(t));
        SDKWebViewProxyActivity proxy = LcdHost.startProxy(activity);
        Intent login = shadowOf(proxy).getNextStartedActivityForResult().intent;
        assertEquals("fb-app", login.getStringExtra("client_id"));
        proxy.onActivityResult(1234, Activity.RESULT_OK, result);
        return token.get();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private LcdPage startPage() {
        SdkWebViewManager.getInstance().startWebView(activity, SdkWebViewManager.WebViewAction.LINK_ACCOUNT, null, null);
        return LcdPage.current();
    }
}
