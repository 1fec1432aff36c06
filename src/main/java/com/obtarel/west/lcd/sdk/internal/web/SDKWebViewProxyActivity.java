/*
 * A helper activity, started with a "requestCode" extra, that runs work needing an Activity and
 * hands the outcome back through the SdkWebViewManager singleton. With request code 809 it sets up
 * billing, launches a purchase flow for the "sku" extra and reports a receipt or an error to the
 * manager's ApiCallback. With any other code it starts the manager's pending intent for a result,
 * then forwards that result to the manager's activity-result callback and finishes. Callers must
 * store the pending intent and result callback in the manager before starting it, as
 * WebNativeApi.shareToApp does.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.billing.BillingManager;
import com.obtarel.west.lcd.sdk.internal.billing.BillingResponder;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.model.Capabilities;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKWebViewProxyActivity extends Activity {

    private static String TAG = SDKWebViewProxyActivity.class.getSimpleName();

    /**
     * Read from the intent in onCreate and stays -1 before that; 809 selects the billing branch,
     * and any other value is passed to startActivityForResult and comes back in onActivityResult.
     */
    private int requestCode = -1;

    private boolean isProxyOpen = false;

    /**
     * Asks the package manager for this app's icon; any exception, not only a missing package,
     * yields null, so callers must handle null.
     */
    public static Drawable getAppIcon(Activity activity) {
        Drawable drawable = null;
        try {
            drawable = activity.getPackageManager().getApplicationIcon(activity.getApplicationInfo());
        } catch (Exception ex) {
            drawable = null;
        }
        return drawable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register this instance only when it is not already finishing.
        if (!isFinishing()) {
            SdkWebViewManager.getInstance().setProxyActivity(this);
        }
        // requestWindowFeature only works before content is added to the window, so the
        // full-screen setup stays near the top of onCreate.
        if (Capabilities.isFullScreen()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        requestCode = getIntent().getExtras().getInt("requestCode");
        Logger.debug(TAG, "onCreate requestCode : " + requestCode);
        // A recreated proxy, after a rotation for example, waits for the result of what it started.
        if (savedInstanceState != null) {
            return;
        }
        // The ApiCallback is captured now, so the purchase result still reaches it after the
        // manager's slot is cleared; both outcomes clear that slot first and then dispose the
        // billing manager.
        if (requestCode == 809) {
            final String sku = getIntent().getExtras().getString("sku");
            final WebNativeApi.ApiCallback callback = SdkWebViewManager.getInstance().getCallback();
            BillingManager.setup(this, new BillingResponder(callback) {
                @Override
                public void onReady(final BillingManager manager) {
                    manager.launchPurchaseFlow(sku, new BillingManager.ResultCallback() {
                        @Override
                        public void onSuccess(String receipt) {
                            SdkWebViewManager.getInstance().setCallback(null);
                            try {
                                JSONObject json = new JSONObject();
                                // A successful purchase is reported as code 200 with a body like
                                // {"receipt": "..."}.
                                json.put("receipt", receipt);
                                callback.onSuccess(200, json);
                            } catch (JSONException e) {
                                callback.onError(e);
                            } finally {
                                // Runs in finally so the billing manager is released even when
                                // building the JSON fails and onError is reported instead.
                                manager.dispose();
                            }
                        }

                        @Override
                        public void onError(LCDError error) {
                            SdkWebViewManager.getInstance().setCallback(null);
                            BillingResponder.sendError(error, callback);
                            manager.dispose();
                        }
                    });
                }
            });
        } else {
            // Clearing the pending intent right after launch keeps a later proxy instance from
            // starting the same intent again.
            startActivityForResult(SdkWebViewManager.getInstance().getPendingIntent(), requestCode);
            SdkWebViewManager.getInstance().setPendingIntent(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info(TAG, "onActivityResult requestCode : " + requestCode);
        // The callback is taken and cleared before it runs, so one stored callback fires at most
        // once; with no callback the proxy still finishes.
        SdkWebViewManager.ActivityResultCallback callback = SdkWebViewManager.getInstance().getActivityResultCallback();
        SdkWebViewManager.getInstance().setActivityResultCallback(null);
        if(callback != null) {
            callback.onActivityResult(requestCode, resultCode, data);
        }
        // Finishes on every result so the proxy never stays on screen once the launched activity
        // returns.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info(TAG, "proxyActivity onResume()");
    }


    @Override
    protected void onPause() {
        Logger.info(TAG, "proxyActivity onPause()");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Logger.info(TAG, "onDestory of proxyActivity");
        // A proxy destroyed to be recreated, on rotation for example, still awaits its result.
        if (SdkWebViewManager.getInstance() != null && !isChangingConfigurations()) {
            SdkWebViewManager.getInstance().onResume();
        }
        super.onDestroy();
    }

}
