/*
 * Process-wide singleton that runs one SDK WebView flow at a time. startWebView builds the WebView
 * and its SdkWebViewClient on the UI thread, loads the page for a WebViewAction and arms a 10
 * second load timeout; the page then asks for show. The flow ends in resetWithResult, reached from
 * closeWebView, a load error, the timeout or onResume's cancel check, which tears down the
 * WebView, returns to FINISHED and reports to the ResultCallback. setProcessState calls the static
 * EventHandler without a null check, so a handler must be set before any state change.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.content.Intent;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.common.ApiError;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.model.Capabilities;
import com.obtarel.west.lcd.sdk.internal.model.SessionManager;
import com.obtarel.west.lcd.sdk.internal.unity.UnityEventHandler;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkWebViewManager {
    private static String TAG = SdkWebViewManager.class.getSimpleName();

    public interface ResultCallback {
        void onSuccess(JSONObject jsonResult);

        void onFailure(LCDError error);
    }
    
    public interface ActivityResultCallback {
        public void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * eventHandler is static and is overwritten by the constructor, so it holds the handler of
     * whichever call created the instance.
     */
    private static SdkWebViewManager instance = null;
    private static LCDSDK.EventHandler eventHandler = null;

    private Activity activity = null;

    /**
     * init only takes effect if it runs before the first getInstance. Otherwise the instance keeps
     * the handler that was current at that time, possibly null.
     */
    public static void init(LCDSDK.EventHandler eventHandler) {
        if (instance == null) {
            instance = new SdkWebViewManager(eventHandler);
        }
    }

    /**
     * Get SdkWebViewManager.
     */
    public static SdkWebViewManager getInstance() {
        if (instance == null) {
            instance = new SdkWebViewManager(eventHandler);
        }
        return instance;
    }

    public LCDSDK.EventHandler getEventHandler() {
        return eventHandler;
    }

    private SdkWebViewDialog dialog;
    private LcdWebView webView = null;
    private ResultCallback resultCallback;
    private ActivityResultCallback activityResultCallback;

    /**
     * Starts at FINISHED, becomes STARTED once the page load begins and APPEARED when the dialog
     * shows, and returns to FINISHED on reset.
     */
    private LCDSDK.SDKWebViewProcess processState = LCDSDK.SDKWebViewProcess.FINISHED;
    private Timer timeoutTimer;

    /**
     * callback holds the purchase reply stored by SdkWebViewClient. reset clears pendingIntent and
     * callback but leaves proxyActivity and action.
     */
    private Intent pendingIntent;
    private WebNativeApi.ApiCallback callback;
    private SDKWebViewProxyActivity proxyActivity;
    private WebViewAction action;
    
    private SdkWebViewManager(LCDSDK.EventHandler eventHandler) {
        super();
        SdkWebViewManager.eventHandler = eventHandler;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Show the WebView.
     *
     * @param activity      runnable activity
     * @param action        web action to start
     * @param requestParams parameters handed to the page
     * @param callback      after webView process is over.
     */
    public void startWebView(final Activity activity, final WebViewAction action, final JSONObject requestParams, final ResultCallback callback) {
        // The activity is replaced even when the start is refused below.
        this.activity = activity;
        
        // A refused start reports USER_CANCEL with code -1 to the caller at once and leaves the
        // running flow untouched.
        if (webView == null && processState == LCDSDK.SDKWebViewProcess.FINISHED ) {
            this.action = action;
            this.resultCallback = callback;
            // All WebView work runs on the UI thread, so the state becomes STARTED only when this
            // runnable runs.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView = new LcdWebView(activity);
                    webView.setWebViewClient(new SdkWebViewClient(activity, requestParams));
                    String url;
                    HashMap<String, String> headers = new HashMap<String, String>();
                    
                    if (action == WebViewAction.INVITATION) {
                        // INVITATION loads its own path and sends the access token, bundle id and
                        // signature hash as headers. Every other action loads LCDWeb.html with the
                        // action as a query value; for example, PURCHASE gives
                        // /LCDWeb.html?action=purchase&locale=en_US.
                        url = "https://" + getHost() + WebViewAction.toPath(action) + "?locale=" + Locale.getDefault();
                        headers.put("Authorization", "Bearer " + SessionManager.getAccessToken());
                        headers.put("X-LCD-BundleId", Capabilities.getBundleId());
                        headers.put("X-LCD-SignatureHash", Capabilities.getSignatureSha1());
                        headers.put("Accept", "*");
                    } else {
                        url = "https://" + getHost() + "/LCDWeb.html?action=" + WebViewAction.toPath(action) + "&locale=" + Locale.getDefault();
                    }
                    
                    Logger.debug(TAG, "Web URL : " + url);
                    // The headers apply only to this first request, not to later navigations in
                    // the page.
                    webView.loadUrl(url, headers);
                    
                    timeoutTimer = new Timer();
                    // If no lcd call arrives within 10 s, LoadTimeoutTask ends the flow with a
                    // network error.
                    timeoutTimer.schedule(new LoadTimeoutTask(), 10 * 1000);
                    setProcessState(LCDSDK.SDKWebViewProcess.STARTED);
                }
            });
        } else {
            callback.onFailure(new ApiError(LCDError.ErrorType.USER_CANCEL, -1, "LCD WebView process can't be run multiply."));
        }
    }

    /**
     * Set the webView result and reset this class.
     *
     * @param jsonResult Result of the web operation.
     */
    public synchronized void resetWithResult(JSONObject jsonResult) {
        Logger.debug(TAG, "#resetSDKWebView : " + jsonResult);
        // reset runs first, so the state is already FINISHED when the callback fires.
        reset();
        if (resultCallback == null) {
            return;
        }
        final ResultCallback callback = resultCallback;
        try {
            // Clearing the callback before it is called makes each flow report at most once, and a
            // flow started from within the callback keeps its own. Later results, such as a
            // timeout arriving after close, are dropped.
            if (null != jsonResult && jsonResult.has("error")) {
                JSONObject error = jsonResult.getJSONObject("error");
                String type = error.getString("type");
                // code defaults to -1 and message to null when absent. type is required, and if it
                // is missing the catch below rethrows as IllegalStateException.
                int code = (error.has("code") ? error.getInt("code") : -1);
                String message = (error.has("message") ? error.getString("message") : null);
                // A 401 with this message finishes the activity and moves its task to the back
                // instead of reporting. resultCallback stays set in this case.
                if (code == 401 && "authorization.user.cancel".equals(message)) {
                    activity.finish();
                    activity.moveTaskToBack(true);
                    return;
                } else {
                    resultCallback = null;
                    callback.onFailure(new ApiError(type, code, message));
                }
            } else {
                resultCallback = null;
                callback.onSuccess(jsonResult);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reset this class after finished the process of LCDWebView.
     */
    private void reset() {
        // WebView teardown must run on the UI thread, and it is posted even while the activity is
        // finishing. webView becomes null only when the posted runnable runs, so a startWebView
        // right after reset can still see the old WebView.
        if (null != activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.stopLoading();
                        webView.removeAllViews();
                        webView.destroy();
                        webView = null;
                    }
                }
            });
        }

        // reset keeps resultCallback, because resetWithResult clears it only on the paths that
        // report.
        activityResultCallback = null;
        
        pendingIntent = null;
        callback = null;
        dialog = null;
        setProcessState(LCDSDK.SDKWebViewProcess.FINISHED);
    }

    public LcdWebView getWebView() {
        return webView;
    }

    /**
     * Events fire only on an actual change, so a second reset to FINISHED notifies no one.
     */
    public void setProcessState(LCDSDK.SDKWebViewProcess state) {
        if (state != processState) {
            processState = state;
            eventHandler.onSDKWebViewProcess(processState);
        }
    }

    public LCDSDK.SDKWebViewProcess getProcessState() {
        return processState;
    }

    /**
     * Synchronized on the manager, the same lock LoadTimeoutTask takes, so a page call and the
     * timeout cannot both act on the timer.
     */
    public synchronized void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }
    
    public void setPendingIntent(Intent intent) {
        pendingIntent = intent;
    }
    
    public Intent getPendingIntent() {
        return pendingIntent;
    }
    
    public void setCallback(WebNativeApi.ApiCallback callback) {
        this.callback = callback;
    }
    
    public WebNativeApi.ApiCallback getCallback() {
        return callback;
    }
    
    public ActivityResultCallback getActivityResultCallback() {
        return this.activityResultCallback;
    }
    
    public void setActivityResultCallback(ActivityResultCallback callback) {
        this.activityResultCallback = callback;
    }
    
    public void setProxyActivity(SDKWebViewProxyActivity proxyActivity) {
        this.proxyActivity = proxyActivity;
    }
    
    /**
     * Chooses one of four hosts from the sandbox and staging flags. The same host builds page URLs
     * and decides which pages may make lcd calls.
     */
    public static String getHost() {
        boolean sandbox = Capabilities.isSandbox();
        boolean isStaging = Capabilities.isStaging();
        if (sandbox) {
            return  (isStaging ? "lcd-sandbox-staging.appspot.com" : "lcd-sandbox.appspot.com");
        } else {
            return  (isStaging ? "lcd-prod-staging.appspot.com" : "lcd-prod.appspot.com");
        }
    }
    
    public synchronized void onResume() {
        // A pending ActivityResultCallback takes priority. It is called once with zero codes and a
        // null Intent, then cleared.
        if (activityResultCallback != null) {
            Logger.info(TAG, "Calling ActivityResultHandler!!");
            activityResultCallback.onActivityResult(0, 0, null);
            activityResultCallback = null;
        } else {
            Logger.info(TAG, "ProxyActivity " + proxyActivity);
            if (proxyActivity != null) {
                Logger.info(TAG, "ProxyActivity is finished? " + proxyActivity.isFinishing());
            }
           // Otherwise an unfinished flow fails as a 403 cancel only when the handler is a
           // UnityEventHandler and the action is PURCHASE. If a proxy activity is registered, it
           // must also be finishing, with the purchase callback still set.
           if (processState != LCDSDK.SDKWebViewProcess.FINISHED) {
               if (!(eventHandler instanceof UnityEventHandler)) {
                    return;
                }

                // 購入じゃない場合はエラーにしない
                if (action != WebViewAction.PURCHASE) {
                    return;
                }
                
                // Only treat as cancelled once the proxy activity is finishing and its callback is still set
                if (proxyActivity != null) {
                    if (!proxyActivity.isFinishing()) {
                        return;
                    }
                    if (callback == null) {
                        return;
                    }
                } 

                JSONObject result = new JSONObject();
                JSONObject error = new JSONObject();
                try {
                    error.put("type", "cancel");
                    error.put("code", 403);
                    error.put("message", "Application is suspended");
                    result.put("error", error);
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw new IllegalStateException(e);
                }
                // Reported as {"error":{"type":"cancel","code":403,...}}, which reaches the
                // ResultCallback's onFailure.
                resetWithResult(result);
            }
        }
    }
    
    public void show() {
        // Skipped when the dialog has already appeared or there is no live activity. The state
        // moves to APPEARED only after dialog.show().
        if (processState == LCDSDK.SDKWebViewProcess.APPEARED) {
            return;
        } else if (activity == null || activity.isFinishing()) {
            return;
        }
        // Each show builds a new dialog, which takes the WebView from any previous parent.
        dialog = new SdkWebViewDialog(activity);
        dialog.show();
        setProcessState(LCDSDK.SDKWebViewProcess.APPEARED);
    }
    
    /**
     * Only hides the dialog; the state and the WebView stay as they are until reset.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    
    public enum WebViewAction {
        CREATE_SESSION, LINK_ACCOUNT, LOAD_ACCOUNT, PURCHASE, INVITATION, RECOVER_PURCHASED;

        /**
         * INVITATION maps to a full path that goes straight into the URL. The other actions map to
         * names used as the action query value.
         */
        public static String toPath(WebViewAction action) {
            if (action.equals(CREATE_SESSION)) {
                return "createSession";
            } else if (action.equals(LINK_ACCOUNT)) {
                return "linkAccount";
            } else if (action.equals(LOAD_ACCOUNT)) {
                return "loadAccount";
            } else if (action.equals(PURCHASE)) {
                return "purchase";
            } else if (action.equals(INVITATION)) {
                return "/invitation/ui/index.html";
            } else if (action.equals(RECOVER_PURCHASED)) {
                return "recoverPurchased";
            } else {
                return "";
            }
        }
    }

    private class LoadTimeoutTask extends TimerTask {
        @Override
        public void run() {
            // TimerTask runs on the timer's own thread, not the UI thread. Under the manager's lock,
            // a page call that already cancelled the timer wins; cancelling it here keeps this a
            // one-shot.
            synchronized (SdkWebViewManager.this) {
                if (timeoutTimer == null) {
                    return;
                }
                cancelTimeout();
            }

            JSONObject result = new JSONObject();
            JSONObject error = new JSONObject();
            try {
                error.put("type", "network");
                error.put("code", 0);
                error.put("message", "Contents loading can't be finished.");
                result.put("error", error);
            } catch (JSONException e) {
                e.printStackTrace();
                throw new IllegalStateException(e);
            }
            // Runs on the timer thread; reset posts the WebView teardown to the UI thread.
            resetWithResult(result);
        }
    }
}
