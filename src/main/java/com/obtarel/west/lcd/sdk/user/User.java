/*
 * Exposes a user's identity fields and the account actions that run against them. Actions take one
 * of two routes: a web view opened through SdkWebViewManager, or an HTTP request through
 * RequestSender. Either way, a private listener class turns the raw JSONObject result into typed
 * values for a public callback interface. Listener failures are passed through as LCDError. Parse
 * failures become ApiError with code 500, and local launch failures become ApiError with code -1.
 * The external invitation flow first fetches invitation text, then picks a sharing intent by type.
 */
package com.obtarel.west.lcd.sdk.user;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.common.ApiError;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.model.SessionManager;
import com.obtarel.west.lcd.sdk.internal.web.RequestSender;
import com.obtarel.west.lcd.sdk.internal.web.SdkWebViewManager;

import java.security.InvalidParameterException;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    private static final String TAG = User.class.getSimpleName();

    /**
     * These fields have no setters in this class. They are read through the getters below, and
     * userId and storeAccount also build the delink request paths.
     */
    protected long userId;
    protected String country;
    protected String region;
    protected String city;
    protected boolean developer;
    protected StoreAccount storeAccount;

    // just forbid new instance outside.
    protected User() {
    }

    public long getUserId() {
        return userId;
    }

    public String getCountry() {
        return country;
    }

    public String getRegion() {
        return region;
    }

    public String getCity() {
        return city;
    }

    public boolean isDeveloper() {
        return developer;
    }

    public StoreAccount getStoreAccount() {
        return storeAccount;
    }

    /**
     * Throws InvalidParameterException when the activity is null or finishing, before any web view
     * is started. A null callback is allowed because the listener checks for it.
     */
    public void linkAccount(Activity activity, LinkAccountCallback callback) {
        if (activity == null || activity.isFinishing()) {
            throw new InvalidParameterException();
        }
        // The web view result is ignored apart from success or failure; see LinkAccountListener.
        SdkWebViewManager.getInstance().startWebView(activity, SdkWebViewManager.WebViewAction.LINK_ACCOUNT, null, new LinkAccountListener(callback));
    }

    /**
     * Applies the same activity precondition as linkAccount. The result must contain both user
     * ids, or the callback receives an error.
     */
    public void loadAccount(Activity activity, LoadAccountCallback callback) {
        if (activity == null || activity.isFinishing()) {
            throw new InvalidParameterException();
        }
        SdkWebViewManager.getInstance().startWebView(activity, SdkWebViewManager.WebViewAction.LOAD_ACCOUNT, null, new LoadAccountListener(callback));
    }

    /**
     * Sends GET /invitation/ with {"source": type}. OpenInvitationSourceListener parses the reply
     * into the seven invitation fields.
     */
    public void openInvitationSource(Activity activity, String type, OpenInvitationSourceCallback callback) {
        JSONObject data;
        try {
            data = new JSONObject();
            data.put("source", type);
        } catch (JSONException e) {
            // A failure to build the request data is reported as code 500 with every string
            // argument null, and no request is sent.
            callback.onComplete(new ApiError(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage()), null, null, null, null, null, null, null);
            return;
        }

        RequestSender.sendRequest(activity, RequestSender.HttpMethod.GET, "/invitation/", data, null, new OpenInvitationSourceListener(callback));
    }

    /**
     * Unlike link and load, this method does not check the activity. The listener keeps the
     * activity so it can reopen the same web view after a session refresh.
     */
    public void openInvitationUI(Activity activity, OpenInvitationUICallback callback) {
        SdkWebViewManager.getInstance().startWebView(activity, SdkWebViewManager.WebViewAction.INVITATION, null, new OpenInvitationUIListener(activity, callback));
    }

    /**
     * Fetches invitation content for type and, only if that succeeds, launches a share target
     * chosen by type. The callback receives null once the launch call returns, not when sharing
     * finishes.
     */
    public void openExternalInvitationUI(final Activity activity, final String type, final OpenInvitationUICallback callback) {
        openInvitationSource(activity, type, new OpenInvitationSourceCallback() {
            @Override
            public void onComplete(LCDError error, String invitationUrl, String message, String subject, String facebookAppId, String facebookTitle, String facebookCaption, String facebookPicture) {

                if (error != null) {
                    callback.onComplete(error);
                    return;
                }
                Intent intent = new Intent();
                // Matching is exact and case-sensitive. UNKNOWN and any unlisted value take the
                // clipboard branch.
                switch (type) {
                    case "FACEBOOK":
                        // Targets a fixed component with protocol extras. The constant values are
                        // passed through as given.
                        intent.setClassName("com.facebook.orca", "com.facebook.platform.common.activity.PlatformActivity");
                        intent.putExtra("com.facebook.platform.protocol.PROTOCOL_VERSION", 20141107);
                        Bundle bundle = new Bundle();

                        bundle.putString("action_id", null);
                        bundle.putString("app_name", null);
                        intent.putExtra("com.facebook.platform.protocol.BRIDGE_ARGS", bundle);
                        intent.putExtra("com.facebook.platform.protocol.PROTOCOL_ACTION", "com.facebook.platform.action.request.MESSAGE_DIALOG");
                        intent.putExtra("com.facebook.platform.extra.APPLICATION_ID", facebookAppId);

                        // This second bundle replaces the first, so the method arguments carry the
                        // fetched invitation fields: url as LINK, caption as TITLE, picture as
                        // IMAGE, message as DESCRIPTION.
                        bundle = new Bundle();
                        bundle.putString("LINK", invitationUrl);
                        bundle.putString("TITLE", facebookCaption);
                        bundle.putString("IMAGE", facebookPicture);
                        bundle.putString("DESCRIPTION", message);
                        bundle.putBoolean("DATA_FAILURES_FATAL", false);
                        intent.putExtra("com.facebook.platform.protocol.METHOD_ARGS", bundle);
                        try {
                            // Started for a result with this request code. Nothing in this class
                            // handles that result.
                            activity.startActivityForResult(intent, 10310);
                        } catch (ActivityNotFoundException ex) {
                            // With an empty argument the format yields "Cannot open application".
                            // The EMAIL case yields "Cannot open  Email application".
                            callback.onComplete(createError(String.format("Cannot open %sapplication", "")));
                            return;
                        }
                        break;
                    case "LINE":
                        intent.setAction(Intent.ACTION_VIEW);
                        // The message is appended directly to the path of the URI.
                        intent.setData(Uri.parse("line://msg/text/" + message));
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            callback.onComplete(createError(String.format("Cannot open %sapplication", "")));
                            return;
                        }
                        break;
                    case "EMAIL":
                        // A separate intent is used, and a chooser wraps it so the user picks the
                        // mail app.
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("message/rfc822");
                        i.putExtra(Intent.EXTRA_SUBJECT, subject);
                        i.putExtra(Intent.EXTRA_TEXT, message);
                        try {
                            activity.startActivity(Intent.createChooser(i, "Send mail"));
                        } catch (ActivityNotFoundException ex) {
                            callback.onComplete(createError(String.format("Cannot open %sapplication", " Email ")));
                            return;
                        }
                        break;
                    case "SMS":
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.putExtra("sms_body", message);
                        intent.setType("vnd.android-dir/mms-sms");
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            callback.onComplete(createError(String.format("Cannot open %sapplication", " SMS ")));
                            return;
                        }
                        break;
                    case "UNKNOWN":
                    default:
                        // Copies the message to the clipboard and then falls through to the
                        // success report below.
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(message);
                        break;
                }
                callback.onComplete(null);
            }
        });
    }

    /**
     * Builds /user/delink/{userId}/{storeUserId}. For example, userId 42 and store user id "abc"
     * give /user/delink/42/abc. The reply goes to DelinkAccountListener.
     */
    public void delinkAccount(Activity activity, DelinkAccountCallback callback) {
        String storeUserId = null;
        if (storeAccount != null) {
            storeUserId = storeAccount.getStoreUserId();
        }

        String path = "/user/delink/" + userId + "/" + storeUserId;
        RequestSender.sendRequest(activity, RequestSender.HttpMethod.GET, path, null, null, new DelinkAccountListener(callback));
    }

    /**
     * Mirrors delinkAccount with the undelink path and shares the same listener, so results are
     * parsed identically.
     */
    public void unDelinkAccount(Activity activity, DelinkAccountCallback callback) {
        String storeUserId = null;
        if (storeAccount != null) {
            storeUserId = storeAccount.getStoreUserId();
        }

        String path = "/user/undelink/" + userId + "/" + storeUserId;
        RequestSender.sendRequest(activity, RequestSender.HttpMethod.GET, path, null, null, new DelinkAccountListener(callback));
    }

    /**
     * Code -1 marks failures raised on the device, as distinct from the 500 code used for
     * unparseable replies.
     */
    private LCDError createError(String message) {
        return new ApiError(LCDError.ErrorType.LCD_ERROR, -1, message);
    }

    public interface DelinkAccountCallback {
        void onComplete(long newUserId, long oldUserId, LCDError error);
    }

    /**
     * Used for both delink and undelink. Missing ids are tolerated rather than treated as errors.
     */
    private class DelinkAccountListener implements SdkWebViewManager.ResultCallback {

        private DelinkAccountCallback callback;

        DelinkAccountListener(DelinkAccountCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(JSONObject result) {
            if (callback != null) {

                // Stays -1 when the key is absent or not a long, so a partial reply still reaches
                // the callback.
                long newUserId = -1;
                if (result.has("newUserId")) {
                    try {
                        newUserId = result.getLong("newUserId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                long oldUserId = -1;
                if (result.has("oldUserId")) {
                    try {
                        oldUserId = result.getLong("oldUserId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                callback.onComplete(newUserId, oldUserId, null);
            }

            // The session is updated from the same result after the callback, and this happens
            // even when the callback is null.
            try {
                SessionManager.updateSession(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(LCDError error) {
            if (callback != null) {
                // Both ids are reported as -1 whenever the request fails.
                callback.onComplete(-1, -1, error);
            }
        }

    }

    /**
     * Success carries no data, so the callback receives only a null error.
     */
    private class LinkAccountListener implements SdkWebViewManager.ResultCallback {

        private LinkAccountCallback callback;

        LinkAccountListener(LinkAccountCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(JSONObject result) {
            if (callback == null) {
                return;
            }
            callback.onComplete(null);
        }

        @Override
        public void onFailure(LCDError error) {
            if (callback == null) {
                return;
            }
            callback.onComplete(error);
        }

    }

    public interface LinkAccountCallback {
        void onComplete(LCDError error);
    }

    private class LoadAccountListener implements SdkWebViewManager.ResultCallback {
        private LoadAccountCallback callback;

        LoadAccountListener(LoadAccountCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(JSONObject result) {
            if (callback == null) {
                return;
            }

            // Both ids are required. If either is missing, the callback receives code 500 and -1
            // for both ids, unlike the lenient delink parsing.
            try {
                long newUserId = result.getLong("newUserId");
                long oldUserId = result.getLong("oldUserId");
                callback.onComplete(newUserId, oldUserId, null);
            } catch (JSONException e) {
                ApiError apiError = new ApiError(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage());
                callback.onComplete(-1, -1, apiError);
            }
        }

        @Override
        public void onFailure(LCDError error) {
            if (callback == null) {
                return;
            }
            callback.onComplete(-1, -1, error);
        }
    }

    public interface LoadAccountCallback {
        void onComplete(long newUserId, long oldUserId, LCDError error);
    }

    public interface OpenInvitationSourceCallback {
        void onComplete(LCDError error, String url, String message, String subject, String facebookAppId, String facebookTitle, String facebookCaption, String facebookPicture);
    }

    private class OpenInvitationSourceListener implements SdkWebViewManager.ResultCallback {
        private OpenInvitationSourceCallback callback;

        OpenInvitationSourceListener(OpenInvitationSourceCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(JSONObject result) {
            if (callback == null) {
                return;
            }

            // All seven keys must be present, and the name key supplies facebookTitle. One missing
            // key discards the rest and reports a 500 error with null strings.
            try {
                String url = result.getString("url");
                String message = result.getString("message");
                String subject = result.getString("subject");
                String facebookAppId = result.getString("facebookAppId");
                String facebookTitle = result.getString("name");
                String facebookCaption = result.getString("caption");
                String facebookPicture = result.getString("picture");
                callback.onComplete(null, url, message, subject, facebookAppId, facebookTitle, facebookCaption, facebookPicture);
            } catch (JSONException e) {
                ApiError apiError = new ApiError(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage());
                callback.onComplete(apiError, null, null, null, null, null, null, null);
            }
        }

        @Override
        public void onFailure(LCDError error) {
            if (callback == null) {
                return;
            }

            callback.onComplete(error, null, null, null, null, null, null, null);
        }

    }

    public interface OpenInvitationUICallback {
        void onComplete(LCDError error);
    }

    /**
     * The finished flag persists across the retry because this same instance is passed back to the
     * web view, which limits the flow to one retry.
     */
    private class OpenInvitationUIListener implements SdkWebViewManager.ResultCallback {
        OpenInvitationUICallback callback;
        Activity activity;
        boolean finished = false;

        OpenInvitationUIListener(Activity activity, OpenInvitationUICallback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void onSuccess(JSONObject result) {
            // Success reports only a null error; the result content is not read.
            callback.onComplete(null);
        }

        @Override
        public void onFailure(LCDError error) {
            Logger.warn(TAG, "Can't get content, and try to update session!");
            // retry once after refreshing the session
            if (!finished) {
                // The flag is set before the session update starts. For example: the first failure
                // refreshes the session and reopens the view; if it fails again, finished is
                // already true and the error goes straight to the callback.
                finished = true;
                SessionManager.track(activity, SessionManager.SessionAction.UPDATE, new SdkWebViewManager.ResultCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        SdkWebViewManager.getInstance().startWebView(activity, SdkWebViewManager.WebViewAction.INVITATION, null, OpenInvitationUIListener.this);
                    }

                    @Override
                    public void onFailure(LCDError error) {
                        // If the session refresh itself fails, the error is reported and no retry
                        // occurs.
                        callback.onComplete(error);
                    }
                });
            } else {
                callback.onComplete(error);
            }
        }
    }

}
