/*
 * Bridges a page in the SDK WebView to native code by treating each navigation to an lcd-scheme
 * URL as a call. The host names the method, the first path segment is a reply id, and the data
 * query parameter carries URL-encoded JSON arguments. Calls are handled only while the WebView
 * shows an https page on SdkWebViewManager's host. Each call answers through one ApiCallback,
 * which posts javascript:respondToWeb(id, code, result) back to the same WebView, so sign-in and
 * billing flows can answer the page later. Load errors and closeWebView end the whole flow through
 * SdkWebViewManager.resetWithResult.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.auth.FacebookAuth;
import com.obtarel.west.lcd.sdk.internal.auth.GoogleAuth;
import com.obtarel.west.lcd.sdk.internal.auth.GoogleSilentAuth;
import com.obtarel.west.lcd.sdk.internal.billing.BillingManager;
import com.obtarel.west.lcd.sdk.internal.billing.BillingResponder;
import com.obtarel.west.lcd.sdk.internal.billing.client.BillingException;
import com.obtarel.west.lcd.sdk.internal.common.CurrentUser;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.model.Capabilities;
import com.obtarel.west.lcd.sdk.user.StoreAccount;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the activity, used for UI-thread posts and as the context for auth and billing, and the
 * request parameters, which getRequestParameter hands back unchanged.
 */
public class SdkWebViewClient extends WebViewClient {
    private static final String TAG = SdkWebViewClient.class.getSimpleName();

    private Activity activity = null;
    private JSONObject requestParams;

    public SdkWebViewClient(Activity activity, JSONObject requestParams) {
        super();
        this.activity = activity;
        this.requestParams = requestParams;
    }

    /**
     * Returns true for every lcd-scheme URL, whether or not it is handled, so the WebView never
     * navigates to it. URLs with any other scheme get the default behaviour.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.debug(TAG, "url: " + url);
        Uri parsedUri = Uri.parse(url);
        String scheme = parsedUri.getScheme();
        Logger.debug(TAG, "scheme: " + scheme);
        if (!"lcd".equals(scheme)) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        // The check uses the WebView's current page, not the lcd URL. A call from any other page
        // is swallowed without a reply, so that page never gets respondToWeb.
        if (!isSdkPage(view)) {
            Logger.warn(TAG, "Ignoring lcd request from page: " + view.getUrl());
            return true;
        }
        // Any accepted lcd call shows that the page is running, so the 10 second load timeout
        // armed in startWebView is cancelled before dispatch, even for logger calls.
        SdkWebViewManager.getInstance().cancelTimeout();
        String method = parsedUri.getHost();
        Logger.debug(TAG, "method: " + method);
        if ("showWebView".equals(method)) {
            // Repeated showWebView calls are no-ops once the dialog has appeared; show() itself
            // makes the same check.
            if (SdkWebViewManager.getInstance().getProcessState() != LCDSDK.SDKWebViewProcess.APPEARED) {
                SdkWebViewManager.getInstance().show();
            }
            return true;
        } else if ("logger".equals(method)) {
            try {
                String type = parsedUri.getPath();
                // getQueryParameter already decodes the value, and URLDecoder decodes it once
                // more.
                String message = URLDecoder.decode(parsedUri.getQueryParameter("message"), "UTF-8");
                if ("/warn".equals(type)) {
                    Logger.warn(TAG, "JS log : " + message);
                } else if ("/info".equals(type)) {
                    Logger.info(TAG, "JS log : " + message);
                } else if ("/debug".equals(type)) {
                    Logger.debug(TAG, "JS log : " + message);
                }
            } catch (UnsupportedEncodingException e) {
                // Do nothing.
            }
            return true;
        }
        final String[] arrPath = parsedUri.getPath().split("/");
        final String capturedId = (arrPath.length >= 2 ? arrPath[1] : null);
        Logger.debug(TAG, "method: " + method);
        Logger.debug(TAG, "id: " + capturedId);

        // There is one callback per call. It may fire on any thread, so each reply is posted to
        // the UI thread before the WebView is touched.
        final WebNativeApi.ApiCallback callback = new WebNativeApi.ApiCallback() {
            @Override
            public void onSuccess(final int code, final JSONObject jsonResult) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject pageResult;
                        // A null result, such as the one from a successful consume, reaches the
                        // page as {}.
                        if (null == jsonResult) {
                            pageResult = new JSONObject();
                        } else {
                            pageResult = jsonResult;
                        }
                        // With id "42", code 200 and result {"a":1}, this gives
                        // javascript:respondToWeb("42", 200, {"a":1}); the result is embedded as
                        // an object literal, not as a string.
                        final String url = "javascript:respondToWeb(\"" + capturedId + "\", " + code + ", " + pageResult.toString() + ");";
                        Logger.debug(TAG, "url: " + url);
                        view.loadUrl(url);
                    }
                });
            }

            @Override
            public void onError(final Exception error) {
                // An error reaches the page as code 500 with {"error": message}. If that text
                // fails to parse, the empty object is sent instead.
                JSONObject errorResult = new JSONObject();
                try {
                    errorResult = new JSONObject("{\"error\":\"" + error.getMessage() + "\"}");
                } catch (JSONException e) {
                    Logger.error(TAG, "Failed to create result data for 'JSON format error'");
                }
                final JSONObject jsonResult = errorResult;
                // onSuccess posts to the UI thread again, so the reply lands two UI-thread turns
                // after this one.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onSuccess(500, jsonResult);
                    }
                });
            }
        };

        JSONObject jsonData = null;
        String strData = parsedUri.getQueryParameter("data");
        Logger.debug(TAG, "data: " + strData);
        // A data parse failure is reported to the page at once, and only closeWebView still runs,
        // with jsonData null. Other calls without data read an empty object.
        if (null != strData && !strData.isEmpty()) {
            try {
                jsonData = new JSONObject(URLDecoder.decode(strData, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                callback.onError(e);
            } catch (JSONException e) {
                callback.onError(e);
            }
            if (jsonData == null && !"closeWebView".equals(method)) {
                return true;
            }
        } else if (!"closeWebView".equals(method)) {
            jsonData = new JSONObject();
        }
        Logger.debug(TAG, "jsonData: " + jsonData);

        // A JSONException from a required key (storeType, googleAccount, url, facebookAppId, skus
        // or sku) is caught below and answered with 500. A method name matching no branch gets no
        // reply at all.
        try {
            if ("closeWebView".equals(method)) {
                // The dialog is hidden first. resetWithResult then tears down the WebView and
                // hands the page's data to the ResultCallback; that data is null if it was missing
                // or failed to parse.
                SdkWebViewManager.getInstance().dismiss();
                SdkWebViewManager.getInstance().resetWithResult(jsonData);
            } else if ("getCapabilities".equals(method)) {
                WebNativeApi.putCapabilities(callback);
            } else if ("setStoreType".equals(method)) {
                String googleClientId = null;
                String googleSenderId = null;
                // Both Google ids are optional. If googleClientId is missing, googleSenderId is
                // never read, and both stay null.
                try {
                    googleClientId = jsonData.getString("googleClientId");
                    googleSenderId = jsonData.getString("googleSenderId");
                } catch (JSONException ignored) {
                }
                // storeType is required; without it the catch below answers 500.
                final String storeType = jsonData.getString("storeType");

                WebNativeApi.prepareStoreAndAdId(activity, CurrentUser.parseStoreType(storeType), googleClientId, googleSenderId, callback);
            } else if ("getRequestParameter".equals(method)) {
                callback.onSuccess(200, requestParams);
            } else if ("getCredentials".equals(method)) {
                WebNativeApi.putCredentials(callback);
            } else if ("getGoogleAccount".equals(method)) {
                // Stays null when LOAD_ACCOUNT is absent or not a boolean, and null is what
                // GoogleAuth then receives.
                Boolean selectAccount = null;
                try {
                    if (jsonData != null && jsonData.has("LOAD_ACCOUNT")) {
                        selectAccount = jsonData.getBoolean("LOAD_ACCOUNT");
                    }
                } catch (JSONException ignored) {
                }
                GoogleAuth auth = new GoogleAuth(activity, callback, selectAccount);
                auth.launchSignIn();
            } else if ("getGoogleAuth".equals(method)) {
                String account = jsonData.getString("googleAccount");
                GoogleSilentAuth auth = new GoogleSilentAuth(activity, account, callback);
                auth.signIn();
            } else if ("saveSessionResponse".equals(method)) {
                WebNativeApi.saveAccountCredentials(activity, jsonData, callback);
            } else if ("launchBrowser".equals(method)) {
                String launchUrl = jsonData.getString("url");
                WebNativeApi.openUrl(activity, launchUrl, callback);
            } else if ("getFacebookToken".equals(method)) {
                String facebookAppId = jsonData.getString("facebookAppId");
                FacebookAuth auth = new FacebookAuth(activity, facebookAppId, callback);
                auth.login();
            } else if ("sendExternalMessage".equals(method)) {
                WebNativeApi.shareToApp(activity, jsonData, callback);
            } else if ("getPendingReceipt".equals(method)) {
                // skus are read before the store check, so a bad skus array fails as a JSON error
                // even on stores where this call is unsupported.
                final List<String> skus = new ArrayList<String>();
                JSONArray skusArray = jsonData.getJSONArray("skus");
                for (int i = 0; i < skusArray.length(); i++) {
                    skus.add(skusArray.getString(i));
                }
                if (Capabilities.getStoreType() == StoreAccount.StoreType.GOOGLE) {
                    // The result is reported from onReady, and the manager is disposed in finally
                    // whether the read succeeds or throws.
                    BillingManager.setup(activity, new BillingResponder(callback) {
                        @Override
                        public void onReady(BillingManager manager) {
                            try {
                                JSONObject jsonResult = manager.getSignedPurchases(skus);
                                callback.onSuccess(200, jsonResult);
                            } catch (JSONException e) {
                                callback.onError(e);
                            } catch (BillingException e) {
                                callback.onError(e);
                            } finally {
                                manager.dispose();
                            }
                        }
                    });
                } else {
                    String message = "'getPendingReceipt' for StoreType " + Capabilities.getStoreType() + " is unsupported";
                    Logger.info(TAG, message);
                    callback.onError(new UnsupportedOperationException(message));
                }
            } else if ("consume".equals(method)) {
                // Unlike getPendingReceipt, an unsupported store is rejected here before skus are
                // read.
                if (Capabilities.getStoreType() == StoreAccount.StoreType.GOOGLE) {
                    final List<String> skus = new ArrayList<String>();
                    JSONArray skusArray = jsonData.getJSONArray("skus");
                    for (int i = 0; i < skusArray.length(); i++) {
                        skus.add(skusArray.getString(i));
                    }
                    BillingManager.setup(activity, new BillingResponder(callback) {
                        @Override
                        public void onReady(final BillingManager manager) {
                            try {
                                // Consumption completes later through DoneCallback. dispose is
                                // therefore repeated in onDone, onError and the catch, because a
                                // finally block would run before the callback fires.
                                manager.consumePurchases(skus, new BillingManager.DoneCallback() {
                                    @Override
                                    public void onDone() {
                                        callback.onSuccess(200, null);
                                        manager.dispose();
                                    }

                                    @Override
                                    public void onError(LCDError error) {
                                        BillingResponder.sendError(error, callback);
                                        manager.dispose();
                                    }
                                });
                            } catch (BillingException e) {
                                callback.onError(e);
                                manager.dispose();
                            }
                        }
                    });
                } else {
                    String message = "'consume' for StoreType " + Capabilities.getStoreType() + " is unsupported";
                    Logger.info(TAG, message);
                    callback.onError(new UnsupportedOperationException(message));
                }
            } else if ("purchase".equals(method)) {
                if (Capabilities.getStoreType() == StoreAccount.StoreType.GOOGLE) {
                    // purchase does not reply here. The callback is stored on the manager
                    // (getCallback), so the reply can come from the proxy activity's flow.
                    SdkWebViewManager.getInstance().setCallback(callback);
                    Intent intent = new Intent(activity, SDKWebViewProxyActivity.class);
                    // The request code and the sku travel to SDKWebViewProxyActivity as Intent
                    // extras.
                    intent.putExtra("requestCode", 809);
                    intent.putExtra("sku", jsonData.getString("sku"));
                    activity.startActivity(intent);
                } else {
                    String message = "'purchase' for StoreType " + Capabilities.getStoreType() + " is unsupported";
                    Logger.info(TAG, message);
                    callback.onError(new UnsupportedOperationException(message));
                }
            }
        } catch (JSONException e) {
            callback.onError(e);
        }

        Logger.debug(TAG, "shouldOverrideUrlLoading: " + true);
        return true;
    }

    /**
     * The scheme must be https and the host must match SdkWebViewManager.getHost(), both compared
     * case-insensitively. A WebView with no page yet (null URL) is rejected.
     */
    private static boolean isSdkPage(WebView view) {
        String pageUrl = view.getUrl();
        if (pageUrl == null) {
            return false;
        }
        Uri pageUri = Uri.parse(pageUrl);
        return "https".equalsIgnoreCase(pageUri.getScheme())
                && SdkWebViewManager.getHost().equalsIgnoreCase(pageUri.getHost());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Logger.warn(TAG, "error code: " + errorCode);
        Logger.warn(TAG, "error description: " + description);
        Logger.warn(TAG, "error url: " + failingUrl);
        JSONObject result = new JSONObject();
        JSONObject error = new JSONObject();
        try {
            error.put("type", "network");
            error.put("code", errorCode);
            error.put("message", description);
            result.put("error", error);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
        SdkWebViewManager.getInstance().resetWithResult(result);
    }
}
