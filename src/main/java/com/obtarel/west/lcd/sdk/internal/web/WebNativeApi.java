/*
 * Static handlers for requests coming from web content into native code: each gathers device or
 * session data, stores values, or starts another app, then answers through an ApiCallback with an
 * HTTP-style status and a JSON body. Shared state lives in Capabilities and SessionManager;
 * prepareStoreAndAdId writes the store settings, looks up the advertising ID in the background and
 * then answers with the full capability set. shareToApp builds an intent per share target and,
 * when some activity can handle it, stores that intent and an ActivityResultForwarder in
 * SdkWebViewManager before starting SDKWebViewProxyActivity. The proxy launches the intent, and
 * its result comes back through the forwarder as {"resultCode": n}.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Browser;
import android.text.ClipboardManager;

import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.model.Capabilities;
import com.obtarel.west.lcd.sdk.internal.model.SessionManager;
import com.obtarel.west.lcd.sdk.user.StoreAccount;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebNativeApi {

    private static final String TAG = WebNativeApi.class.getSimpleName();

    /**
     * Collects app, device, locale, network and session values into one object and replies with
     * 200; org.json drops a key whose value is null, so unset capabilities are absent rather than
     * null, and a JSONException propagates to the caller.
     */
    static void putCapabilities(final ApiCallback callback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("bundleId", Capabilities.getBundleId());
        json.put("signatureSHA1", Capabilities.getSignatureSha1());
        json.put("storeType", Capabilities.getStoreType());
        json.put("googleClientId", Capabilities.getGoogleClientId());
        json.put("advertisingId", Capabilities.getAdvertisingId());
        json.put("appVersion", Capabilities.getAppVersion());
        json.put("sdkVersion", Capabilities.getSdkVersion());
        json.put("sandbox", Capabilities.isSandbox());
        json.put("staging", Capabilities.isStaging());
        json.put("deviceName", Capabilities.getDeviceModel());
        json.put("manufacturer", Capabilities.getDeviceManufacturer());
        json.put("osVersion", Capabilities.getOsVersion());
        json.put("locale", Capabilities.getLocale());
        json.put("carrier", Capabilities.getCarrier());
        json.put("networkType", Capabilities.getNetworkType());
        json.put("deviceWidth", Capabilities.getDeviceWidth());
        json.put("deviceHeight", Capabilities.getDeviceHeight());
        json.put("timeZoneName", Capabilities.getTimeZoneId());
        json.put("timeZoneOffset", Capabilities.getTimeZoneOffset());
        json.put("accessToken", SessionManager.getAccessToken());
        json.put("referrer", Capabilities.loadReferrer());
        json.put("developer", Capabilities.isDeveloper());

        // Keep the access token out of the log.
        JSONObject loggedJson = new JSONObject(json.toString());
        loggedJson.remove("accessToken");
        Logger.verbose(TAG, "Capabilities: " + loggedJson.toString());
        callback.onSuccess(HttpURLConnection.HTTP_OK, json);
    }

    /**
     * Replies with user id, nickname, password and social id plus the friend list as the
     * "googleAccounts" array; an empty list gives [] and a null value drops its key.
     */
    static void putCredentials(final ApiCallback callback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("mobageId", SessionManager.getUserId());
        json.put("mobageGamertag", SessionManager.getNickname());
        json.put("mobagePassword", SessionManager.getPassword());
        json.put("mobageFacebookId", SessionManager.getFacebookId());

        JSONArray array = new JSONArray();
        List<String> accountIds = SessionManager.getFriends();
        for (int i = 0; i < accountIds.size(); ++i) {
            array.put(accountIds.get(i));
        }
        json.put("googleAccounts", array);

        // Keep the password out of the log.
        JSONObject loggedJson = new JSONObject(json.toString());
        loggedJson.remove("mobagePassword");
        Logger.verbose(TAG, "Credentials: " + loggedJson.toString());
        callback.onSuccess(HttpURLConnection.HTTP_OK, json);
    }

    /**
     * Store settings are written synchronously, before the task starts, so they are already set
     * when the reply is built. The advertising-ID lookup blocks and must not run on the main
     * thread, so it runs in doInBackground and only for the GOOGLE store. A failed lookup is
     * logged and leaves the stored ID unchanged. onPostExecute replies with the capabilities on
     * the main thread whether or not the lookup succeeded.
     */
    static void prepareStoreAndAdId(final Activity activity,
                                    final StoreAccount.StoreType storeType,
                                    final String googleClientId,
                                    final String googleSenderId,
                                    final WebNativeApi.ApiCallback callback) {
        Capabilities.setStoreType(storeType);
        Capabilities.setGoogleClientId(googleClientId);
        Capabilities.setGoogleSenderId(googleSenderId);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (storeType == StoreAccount.StoreType.GOOGLE) {
                    try {
                        Context context = activity.getApplicationContext();
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        String advertisingId = adInfo.getId();
                        Logger.debug(TAG, "advertisingId : " + advertisingId);
                        Capabilities.setAdvertisingId(advertisingId);
                    } catch (GooglePlayServicesRepairableException e) {
                        Logger.errorWithCause(TAG, e.getMessage(), e);
                    } catch (GooglePlayServicesNotAvailableException e) {
                        Logger.errorWithCause(TAG, e.getMessage(), e);
                    } catch (IOException e) {
                        Logger.errorWithCause(TAG, e.getMessage(), e);
                    }
                } else {
                    Logger.warn(TAG, "NativeAPIImpl Unknown storeType: " + storeType);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                try {
                    putCapabilities(callback);
                } catch (JSONException e) {
                    callback.onError(e);
                }
            }
        }.execute();
    }

    /**
     * Updates the session from the given JSON, then clears the stored preferences, and replies 200
     * with an empty object; a JSONException thrown in the try is reported through onError instead,
     * and the steps after it are skipped.
     */
    static void saveAccountCredentials(final Activity activity, JSONObject credentials, final WebNativeApi.ApiCallback callback) {
        try {
            SessionManager.updateSession(credentials);
            SessionManager.clearPreferences(activity.getApplicationContext());
            callback.onSuccess(HttpURLConnection.HTTP_OK, new JSONObject());
        } catch (JSONException e) {
            callback.onError(e);
        }
    }

    /**
     * EXTRA_APPLICATION_ID lets a browser reuse one window for this app's links. The 200 reply is
     * sent as soon as the intent is started, not when the page loads.
     */
    static void openUrl(final Activity activity, final String uri, final WebNativeApi.ApiCallback callback) throws JSONException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
        activity.startActivity(intent);
        callback.onSuccess(HttpURLConnection.HTTP_OK, new JSONObject());
    }

    /**
     * Returns false for a null intent or when no activity matches it, true when at least one does.
     */
    public static boolean canHandleIntent(final Context context, final Intent intent) {
        if (intent == null) {
            return false;
        }
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
        if (infos == null || infos.size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * The source is upper-cased with the English locale so matching does not depend on the device
     * locale; for example "Email" becomes "EMAIL". A missing key read with getString throws
     * JSONException to the caller.
     */
    static void shareToApp(final Activity activity, JSONObject message, final WebNativeApi.ApiCallback callback) throws JSONException {
        Intent intent = null;
        String source = message.getString("source");
        JSONObject failureResult = new JSONObject();
        // Sent only when an intent was built but no installed activity can handle it.
        failureResult.put("error", "Can't find the app");
        if(source != null && "SMS".equals(source.toUpperCase(Locale.ENGLISH))) {
            // sms
            intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra("sms_body", message.getString("message"));
            intent.setType("vnd.android-dir/mms-sms");
        } else if (source != null && "EMAIL".equals(source.toUpperCase(Locale.ENGLISH))) {
            //email
            intent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type narrows the chooser to mail apps; subject and body travel as
            // the standard extras.
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_SUBJECT, message.getString("subject"));
            intent.putExtra(Intent.EXTRA_TEXT, message.getString("message"));
        } else if (source != null && "FACEBOOK".equals(source.toUpperCase(Locale.ENGLISH))) {
            // facebook
            intent = new Intent();
            intent.setClassName("com.facebook.orca",
                    "com.facebook.platform.common.activity.PlatformActivity");
            intent.putExtra("com.facebook.platform.protocol.PROTOCOL_VERSION", 20141107);
            Bundle b = new Bundle();
            b.putString("action_id", null);
            b.putString("app_name", null);
            intent.putExtra("com.facebook.platform.protocol.BRIDGE_ARGS", b);
            intent.putExtra("com.facebook.platform.protocol.PROTOCOL_ACTION",
                    "com.facebook.platform.action.request.MESSAGE_DIALOG");
            intent.putExtra("com.facebook.platform.extra.APPLICATION_ID", message.getString("facebookAppId"));
            b = new Bundle();
            b.putString("LINK",
                    message.getString("link"));
            b.putString("TITLE",
                    message.getString("name"));
            b.putString("SUBTITLE",
                    message.getString("caption"));
            b.putString("IMAGE",
                    message.getString("picture"));
            b.putString("DESCRIPTION",
                    message.getString("description"));
            b.putBoolean("DATA_FAILURES_FATAL", false);
            intent.putExtra("com.facebook.platform.protocol.METHOD_ARGS", b);
        } else if (source != null && "LINE".equals(source.toUpperCase(Locale.ENGLISH))) {
            // line
            try {
                // The text is URL-encoded as UTF-8 before being appended, so spaces and reserved
                // characters survive inside the URI.
                intent = Intent.parseUri("line://msg/text/" + URLEncoder.encode(message.getString("message"), "utf-8"), Intent.URI_INTENT_SCHEME);
            } catch (UnsupportedEncodingException e) {
                callback.onError(e);
            } catch (URISyntaxException e) {
                callback.onError(e);
            }
        } else {
            // fallback clipboard
            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
            cm.setText(message.getString("message"));
        }
        if(intent != null) {
            if(canHandleIntent(activity.getApplicationContext(), intent)) {
                // The result callback and pending intent must be stored before the proxy starts,
                // because the proxy reads the intent in onCreate and the callback in
                // onActivityResult. Request code 10310 is not 809, so the proxy takes its
                // startActivityForResult branch, and the reply comes later through the forwarder.
                SdkWebViewManager.getInstance().setActivityResultCallback(new ActivityResultForwarder(callback));
                SdkWebViewManager.getInstance().setPendingIntent(intent);
                intent = new Intent(activity, SDKWebViewProxyActivity.class);
                intent.putExtra("requestCode", 10310);
                activity.startActivity(intent);
            } else {
                // An unresolvable target is answered through onSuccess with 404 and {"error":
                // ...}, not through onError.
                callback.onSuccess(HttpURLConnection.HTTP_NOT_FOUND, failureResult);
            }
        } else {
            callback.onSuccess(HttpURLConnection.HTTP_OK, null);
        }
    }

    /**
     * Bridges a proxy activity result to an ApiCallback. Only the result code reaches the caller,
     * as a 200 reply with {"resultCode": n}; a cancelled share, for example, gives {"resultCode":
     * 0}. The request code is only logged and the returned data is dropped.
     */
    private static class ActivityResultForwarder implements SdkWebViewManager.ActivityResultCallback {
        private ApiCallback callback;

        ActivityResultForwarder(ApiCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Logger.info(TAG, "Get result from post message : " + requestCode + " : " + resultCode);
            try {
                JSONObject json = new JSONObject();
                json.put("resultCode", resultCode);
                callback.onSuccess(HttpURLConnection.HTTP_OK, json);
            } catch (JSONException e) {
                callback.onError(e);
            }
        }
    }

    /**
     * onSuccess carries an HTTP status such as 200 or 404 and a JSON body, which is null for the
     * clipboard share; onError carries exceptions raised while building a reply.
     */
    public interface ApiCallback {
        public void onSuccess(int httpCode, JSONObject jsonObject);
        public void onError(Exception ex);
    }
}
