/*
 * Lets the user choose a Google account, either through the platform account picker or through
 * Google Sign-In, and reports the email to a WebNativeApi.ApiCallback as a status code plus JSON.
 * launchSignIn picks the intent and request code (101 for the picker, 100 for sign-in) and stores
 * the intent as the pending intent on the shared SdkWebViewManager. If no account has signed in
 * before, it first shows a dialog that either continues or reports AuthCancelledException.
 * Continuing registers a GoogleResultHandler and starts SDKWebViewProxyActivity. The handler gives
 * 200 with "googleAccount", 403 for a cancellation or an unknown request code, and 505 when no
 * account can be read; onError is used only for JSON failures.
 */
package com.obtarel.west.lcd.sdk.internal.auth;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.obtarel.west.lcd.sdk.R;
import com.obtarel.west.lcd.sdk.internal.log.ErrorReporter;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.model.Capabilities;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewProxyActivity;
import com.obtarel.west.lcd.sdk.internal.web.SdkWebViewManager;
import com.obtarel.west.lcd.sdk.internal.web.WebNativeApi;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.AccountPicker;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAuth {

    private final static String TAG = GoogleAuth.class.getSimpleName();

    private Activity activity;
    /**
     * Static and replaced on every sign-in launch, so all instances share the most recent client.
     */
    private static GoogleSignInClient googleClient;
    private WebNativeApi.ApiCallback callback;
    /**
     * Built once when the class is initialised, so the client ID is read from Capabilities at that
     * moment and later changes are not picked up.
     */
    private static GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(Capabilities.getGoogleClientId()).requestEmail().build();
    private boolean useAccountPicker;

    public GoogleAuth(Activity activity, WebNativeApi.ApiCallback callback) {
        this(activity, callback, false);
    }

    /**
     * A null flag is treated as false, so the Google Sign-In path is used.
     */
    public GoogleAuth(Activity activity, WebNativeApi.ApiCallback callback, Boolean useAccountPicker) {
        this.activity = activity;
        this.callback = callback;

        if (null != useAccountPicker) {
            this.useAccountPicker = useAccountPicker;
        } else {
            this.useAccountPicker = false;
        }
    }

    public void launchSignIn() {
        Intent proxyIntent = null;
        Intent signInIntent = null;

        if (this.useAccountPicker) {
            // Limits the picker to "com.google" accounts; the flag is passed as the always-prompt
            // argument, which is true on this branch.
            signInIntent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, this.useAccountPicker, null, null, null, null).putExtra("overrideTheme", 1);
            proxyIntent = new Intent(activity, SDKWebViewProxyActivity.class);
            proxyIntent.putExtra("requestCode", 101);
        } else {
            googleClient = GoogleSignIn.getClient(activity, signInOptions);
            signInIntent = googleClient.getSignInIntent();
            proxyIntent = new Intent(activity, SDKWebViewProxyActivity.class);
            proxyIntent.putExtra("requestCode", 100);
        }

        // Stored before the dialog is shown, so the pending intent is set even if the user then
        // cancels.
        SdkWebViewManager.getInstance().setPendingIntent(signInIntent);
        final Intent fProxyIntent = proxyIntent;

        // The pre-permission dialog appears only when GoogleSignIn has no last signed-in account,
        // in picker mode as well as sign-in mode.
        if (GoogleSignIn.getLastSignedInAccount(activity) == null) {

            AlertDialog.Builder builder =
                    new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);

            builder.setTitle(activity.getString(R.string.pre_permission_request_dialog_title));

            StringBuilder message = new StringBuilder();
            message.append(activity.getString(R.string.pre_permission_request_dialog_txt_contacts));

            builder.setMessage(message.toString());
            builder.setIcon(SDKWebViewProxyActivity.getAppIcon(activity));

            // The neutral button continues; the handler is registered only here, so a cancel
            // leaves the manager's previous callback in place.
            builder.setNeutralButton(activity.getString(R.string.pre_permission_request_dialog_button_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SdkWebViewManager.getInstance().setActivityResultCallback(new GoogleResultHandler());
                    activity.startActivity(fProxyIntent);
                }
            });

            // The positive button carries the cancel label and ends the flow with
            // AuthCancelledException through onError.
            builder.setPositiveButton(activity.getString(R.string.pre_permission_request_dialog_cancel_button_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    callback.onError(new AuthCancelledException());
                }
            });

            // Not cancelable, so the user has to press one of the two buttons and the callback
            // always gets an answer from the dialog.
            builder.setCancelable(false);
            builder.show();
        } else {
            SdkWebViewManager.getInstance().setActivityResultCallback(new GoogleResultHandler());
            activity.startActivity(fProxyIntent);
        }
    }

    private class GoogleResultHandler implements SdkWebViewManager.ActivityResultCallback {

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            Logger.info(TAG, "requestCode : " + requestCode + ", resultCode : " + resultCode);

            try {
                // Both request codes share one path; the useAccountPicker field, not the code,
                // decides how the email is read.
                if (100 == requestCode) {
                    handleSignInResult(requestCode, resultCode, data);
                } else if (101 == requestCode) {
                    handleSignInResult(requestCode, resultCode, data);
                } else {
                    // Any other request code is reported the same way as a user cancellation, 403
                    // through onSuccess.
                    JSONObject json = new JSONObject();
                    json.put("error", "User cancel for Google Auth");
                    callback.onSuccess(403, json);
                }
            } catch (JSONException e) {
                // JSON build failures are sent to ErrorReporter and then passed on through
                // onError.
                ErrorReporter.report("LCDCOMMON",
                        "AUTHERROR", e.getMessage(), e);
                callback.onError(e);
            }
        }

        private void handleSignInResult(final int requestCode, final int resultCode, final Intent data) throws JSONException {

            String email;

            // RESULT_CANCELED maps to 403. Any other non-OK code, missing data, or a sign-in result
            // without an account maps to 505, all through onSuccess.
            if (resultCode != Activity.RESULT_OK || data == null) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    Logger.debug(TAG, "accountPicker: cancelled");
                    JSONObject json = new JSONObject();
                    json.put("error", "User cancel for Google Auth");
                    callback.onSuccess(403, json);
                } else {
                    Logger.debug(TAG, "accountPicker: unknown error: requestCode=" + requestCode + " resultCode=" + resultCode);
                    JSONObject json = new JSONObject();
                    json.put("error", "Error occurred retrieving account from Google");
                    callback.onSuccess(505, json);
                }
            } else {
                // Parsed in both modes but used only when the account picker is off.
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

                if (useAccountPicker) {
                    // Picker mode takes the chosen account name from the result intent's extras
                    // rather than from the sign-in result.
                    email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                } else if (result != null && result.getSignInAccount() != null) {
                    email = result.getSignInAccount().getEmail();
                } else {
                    JSONObject json = new JSONObject();
                    json.put("error", "Error occurred retrieving account from Google");
                    callback.onSuccess(505, json);
                    return;
                }
                JSONObject json = new JSONObject();
                json.put("googleAccount", email);
                callback.onSuccess(200, json);
            }
        }
    }
}
