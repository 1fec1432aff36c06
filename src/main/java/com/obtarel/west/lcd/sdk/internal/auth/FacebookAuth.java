/*
 * Logs the user in through the installed Facebook app's proxy-auth activity and reports the
 * outcome to a WebNativeApi.ApiCallback as a status code plus JSON. login checks that the intent
 * can be resolved, registers a FacebookResultHandler and the pending intent on the shared
 * SdkWebViewManager, then starts SDKWebViewProxyActivity with request code 1234. The handler turns
 * the returned intent into 200 with "facebookToken" when an access token is present, 401 for a
 * null result intent or an error_code of "200", and onError otherwise. A missing app is reported
 * as 404 through onSuccess.
 */
package com.obtarel.west.lcd.sdk.internal.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewProxyActivity;
import com.obtarel.west.lcd.sdk.internal.web.SdkWebViewManager;
import com.obtarel.west.lcd.sdk.internal.web.WebNativeApi;
import com.obtarel.west.lcd.sdk.internal.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAuth {

    private final static String TAG = FacebookAuth.class.getSimpleName();
    private Activity activity;
    private String appId;
    private WebNativeApi.ApiCallback callback;

    public FacebookAuth(Activity activity, String appId, WebNativeApi.ApiCallback callback) {
        this.activity = activity;
        this.appId = appId;
        this.callback = callback;
        // Registering here already replaces whatever activity-result callback the shared manager
        // held, even if login is never called.
        SdkWebViewManager.getInstance().setActivityResultCallback(new FacebookResultHandler());
    }

    public void login() throws JSONException {

        Logger.debug(TAG, "Facebook App Id : " + appId);
        JSONObject json = new JSONObject();
        Intent intent = new Intent();
        intent.setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
        intent.putExtra("client_id", appId);
        intent.putExtra("requestToken", "fb_native_sso");

        // When no activity resolves the intent, nothing is started and the caller gets 404 through
        // onSuccess rather than onError.
        if (!WebNativeApi.canHandleIntent(activity.getApplicationContext(), intent)) {
            json.put("error", "Facebook App is not installed");
            this.callback.onSuccess(404, json);
            return;
        }

        // The handler and the pending intent are placed on the shared manager before
        // startActivity; the proxy intent itself carries only the request code.
        SdkWebViewManager.getInstance().setActivityResultCallback(new FacebookResultHandler());
        SdkWebViewManager.getInstance().setPendingIntent(intent);

        Intent proxyIntent = new Intent(this.activity, SDKWebViewProxyActivity.class);
        proxyIntent.putExtra("requestCode", 1234);
        activity.startActivity(proxyIntent);
    }

    private class FacebookResultHandler implements SdkWebViewManager.ActivityResultCallback {

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            Logger.debug(TAG, "requestCode : " + requestCode);
            Logger.debug(TAG, "resultCode : " + resultCode);

            JSONObject json = new JSONObject();
            // A null result intent is reported as 401 through onSuccess, not as an error.
            if (data == null) {
                try {
                    json.put("error", "Press buck button");
                    callback.onSuccess(401, json);
                } catch (JSONException je) {
                    callback.onError(je);
                }
                return;
            }

            Bundle extras = data.getExtras();
            if (extras == null) {
                callback.onError(new Exception("Extras is null"));
                return;
            }

            String value = null;
            // This loop only logs each extra; value ends up holding the last key's string and is
            // reassigned below.
            for (String key : extras.keySet()) {
                value = extras.getString(key);
                // keep the access token out of the log
                Logger.debug(TAG, key + " : " + ("access_token".equals(key) ? "***" : value));
            }

            if (extras.containsKey("access_token")) {
                value = extras.getString("access_token");
                try {
                    json.put("facebookToken", value);
                } catch (JSONException je) {
                    callback.onError(je);
                }
                callback.onSuccess(200, json);

            } else {
                if (extras.containsKey("error_code")) {
                    // Matches only when error_code is stored as the String "200"; any other value,
                    // including a non-string 200, goes to onError.
                    if ("200".equals(extras.get("error_code"))) {
                        try {
                            json.put("error", "No Authorized by user");
                            callback.onSuccess(401, json);
                        } catch (JSONException je) {
                            callback.onError(je);
                        }
                    } else {
                        callback.onError(new Exception("Not user_denied"));
                    }
                } else {
                    callback.onError(new Exception("No access token"));
                }
            }
        }
    }
}
