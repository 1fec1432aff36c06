package com.obtarel.west.lcd.sdk.internal.web;

import static host.LcdHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.model.Capabilities;
import com.obtarel.west.lcd.sdk.user.StoreAccount;

import host.LcdHost;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import lcdserver.LcdPage;
import lcdserver.LcdServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SdkWebViewTest {
    private Activity activity;
    /**
     * Gets event text such as process STARTED, checked in order by the stage test.
     */
    private final LcdHost.Events events = new LcdHost.Events();
    /**
     * A JSONObject after onSuccess, an LCDError after onFailure, and null while no answer has
     * come.
     */
    private final AtomicReference<Object> result = new AtomicReference<Object>();

    @Before
    public void setUp() throws Exception {
        activity = LcdHost.start();
        LcdHost.openSession(activity, events);
    }

    @Test
    public void createSessionPageSetsTheStoreAndTheAdvertisingId() {
        // These values were set while the session page in setUp ran, not by this test.
        assertEquals(StoreAccount.StoreType.GOOGLE, Capabilities.getStoreType());
        assertEquals("lcd-game.apps.googleusercontent.com", Capabilities.getGoogleClientId());
        assertNotNull(Capabilities.getAdvertisingId());
    }

    @Test
    public void showWebViewShowsTheDialogAndTheProcessGoesThroughItsStages() throws Exception {
        // Cleared so the log holds only the stages of the flow below.
        events.log.clear();
        LcdPage page = start(new JSONObject().put("sku", "coins_100"));
        page.call("showWebView", null, null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SdkWebViewDialog);
        assertTrue(dialog.isShowing());
        // The dialog hands Back to the page by loading a call to its onBackKeyDown function.
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:onBackKeyDown()", shadowOf(SdkWebViewManager.getInstance().getWebView()).getLastLoadedUrl());

        // The page reads back the params given to start, here the sku.
        page.call("getRequestParameter", null, null);
        assertTrue(page.replies().get(0).contains("\"sku\":\"coins_100\""));

        // Closing with a result dismisses the dialog, gives the JSON to onSuccess and moves the
        // process to FINISHED.
        page.close(new JSONObject().put("done", true));
        assertFalse(dialog.isShowing());
        assertEquals("{\"done\":true}", result.get().toString());
        assertEquals(List.of("process STARTED", "process APPEARED", "process FINISHED"), events.log);
    }

    @Test
    public void pageCallsAnswerThePage() throws Exception {
        LcdPage page = start(null);
        // The message is URL-encoded twice and the log line shows it fully decoded; logger calls
        // get no reply.
        page.send("lcd://logger/info?message=" + Uri.encode(Uri.encode("from the page")));
        page.call("getCapabilities", null, null);
        page.call("getCredentials", null, null);
        page.call("launchBrowser", new JSONObject().put("url", "https://www.example.com/help"), null);
        // A raw send with its own call id 9 and data that is not JSON, answered 500 under id 9.
        // The replies show page.call numbering its calls 1 to 4 in order, with sends not counted.
        page.send("lcd://setStoreType/9?data=" + Uri.encode(Uri.encode("{broken")));
        // launchBrowser without a url fails with 500 instead of starting an activity.
        page.call("launchBrowser", null, null);

        assertTrue(ShadowLog.getLogsForTag("SdkWebViewClient").stream().anyMatch(l -> l.msg.equals("JS log : from the page")));
        assertTrue(page.replies().get(0).contains("\"signatureSHA1\":\"" + Capabilities.getSignatureSha1() + "\""));
        assertTrue(page.replies().get(1).contains("\"googleAccounts\":[]"));
        assertEquals("javascript:respondToWeb(\"3\", 200, {});", page.replies().get(2));
        assertEquals("https://www.example.com/help", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(page.replies().get(3).startsWith("javascript:respondToWeb(\"9\", 500, {\"error\""));
        assertTrue(page.replies().get(4).startsWith("javascript:respondToWeb(\"4\", 500, {\"error\""));
        // Five replies for six messages, since the logger message gets none.
        assertEquals(5, page.replies().size());
    }

    @Test
    public void callsFromAPageOfAnotherHostAreIgnored() throws Exception {
        start(null);
        // Same web view, but the page claims another host: neither its close nor its call may
        // change anything.
        LcdPage other = new LcdPage(SdkWebViewManager.getInstance().getWebView(), "https://evil.example.com/LCDWeb.html");
        other.close(new JSONObject());
        other.call("getCredentials", null, null);

        assertNull(result.get());
        assertTrue(other.replies().isEmpty());
        assertEquals(LCDSDK.SDKWebViewProcess.STARTED, SdkWebViewManager.getInstance().getProcessState());
    }

    @Test
    public void sendExternalMessageOpensAnInstalledAppOrSaysWhyNot() throws Exception {
        // Registers an app for the SMS view intent so the sms source can resolve one; LINE has
        // none and gets 404.
        Intent sms = new Intent(Intent.ACTION_VIEW).setType("vnd.android-dir/mms-sms");
        ResolveInfo smsApp = new ResolveInfo();
        smsApp.activityInfo = new ActivityInfo();
        smsApp.activityInfo.packageName = "com.example.sms";
        smsApp.activityInfo.name = "Compose";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(sms, smsApp);
        LcdPage page = start(null);

        page.call("sendExternalMessage", new JSONObject().put("source", "sms").put("message", "Join me"), null);
        // The SMS app is started for result from the proxy activity, not from the host.
        ActivityController<SDKWebViewProxyActivity> controller = LcdHost.proxyController(activity);
        Intent started = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals("Join me", started.getStringExtra("sms_body"));
        // The system recreates the proxy, on rotation for example, while the SMS app is shown.
        SDKWebViewProxyActivity proxy = controller.recreate().get();
        // The result reaches the recreated proxy, which finishes and answers the page 200 with the
        // result code; -1 is RESULT_OK.
        proxy.onActivityResult(10310, Activity.RESULT_OK, null);
        assertTrue(proxy.isFinishing());
        assertEquals("javascript:respondToWeb(\"1\", 200, {\"resultCode\":-1});", page.replies().get(0));

        page.call("sendExternalMessage", new JSONObject().put("source", "LINE").put("message", "Join me"), null);
        assertEquals("javascript:respondToWeb(\"2\", 404, {\"error\":\"Can't find the app\"});", page.replies().get(1));

        // COPY needs no app: the message goes to the clipboard and the page gets 200 with an empty
        // body.
        page.call("sendExternalMessage", new JSONObject().put("source", "COPY").put("message", "Join me"), null);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Join me", clipboard.getText().toString());
        assertEquals("javascript:respondToWeb(\"3\", 200, {});", page.replies().get(2));
    }

    @Test
    public void resumeWithAResultStillAwaitedReportsRequestAndResultZero() throws Exception {
        AtomicReference<int[]> codes = new AtomicReference<int[]>();
        // A callback set while no activity result is pending.
        SdkWebViewManager.getInstance().setActivityResultCallback((request, resultCode, data) -> codes.set(new int[] {request, resultCode}));
        // resume calls the waiting callback with request 0 and result 0, then removes it.
        LCDSDK.resume(activity);
        assertEquals(0, codes.get()[0]);
        assertEquals(0, codes.get()[1]);
        assertNull(SdkWebViewManager.getInstance().getActivityResultCallback());
    }

    @Test
    public void returningDuringAPurchaseKeepsItForOtherThanUnityHosts() {
        // Unlike in UnityTest, resume here leaves the purchase running with the process still
        // STARTED.
        start(null);
        LCDSDK.resume(activity);
        assertNull(result.get());
        assertEquals(LCDSDK.SDKWebViewProcess.STARTED, SdkWebViewManager.getInstance().getProcessState());
    }

    @Test
    public void aSecondFlowWhileOneRunsIsCancelled() throws Exception {
        start(null);
        AtomicReference<LCDError> second = new AtomicReference<LCDError>();
        // A second flow started while start()'s purchase is open is refused through its own
        // callback with USER_CANCEL and code -1.
        LCDSDK.getCurrentUser().linkAccount(activity, second::set);
        assertEquals(LCDError.ErrorType.USER_CANCEL, second.get().getErrorType());
        assertEquals(-1, second.get().getErrorCode());
    }

    @Test
    public void aPageThatNeverCallsTimesOutAsANetworkError() throws Exception {
        start(null);
        // The host finishes while the page never calls back; the flow ends as NETWORK_ERROR with
        // code 0, and await waits for that answer.
        activity.finish();
        await(() -> result.get() != null);
        LCDError error = (LCDError) result.get();
        assertEquals(LCDError.ErrorType.NETWORK_ERROR, error.getErrorType());
        assertEquals(0, error.getErrorCode());

        // A new host activity can then start a fresh flow, so the failed one left nothing that
        // blocks it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        start(null);
        assertEquals(LCDSDK.SDKWebViewProcess.STARTED, SdkWebViewManager.getInstance().getProcessState());
        assertNotNull(SdkWebViewManager.getInstance().getWebView());
    }

    @Test
    public void userCancelFromThePageFinishesTheActivityWithoutAnAnswer() throws Exception {
        LcdPage page = start(null);
        // A cancel error from the page finishes the host activity and calls neither onSuccess nor
        // onFailure.
        page.close(new JSONObject("{\"error\":{\"type\":\"cancel\",\"code\":401,\"message\":\"authorization.user.cancel\"}}"));
        assertTrue(activity.isFinishing());
        assertNull(result.get());
    }

    /** Starts a purchase page flow whose outcome goes to result, and returns the page. */
    private LcdPage start(JSONObject params) {
        // LcdPage.current() is read after startWebView returns, so it is the page this call
        // opened.
        SdkWebViewManager.getInstance().startWebView(activity, SdkWebViewManager.WebViewAction.PURCHASE, params,
                new SdkWebViewManager.ResultCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        result.set(json);
                    }

                    @Override
                    public void onFailure(LCDError error) {
                        result.set(error);
                    }
                });
        return LcdPage.current();
    }
}
