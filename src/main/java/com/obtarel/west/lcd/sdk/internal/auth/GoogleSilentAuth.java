/*
 * Asks Google Sign-In for an ID token for a given account without any UI and passes it to a
 * WebNativeApi.ApiCallback as {"token": value} with status 200. signIn rebuilds the static options
 * and client for that account name, and the silentSignIn task's listener stores the ID token in
 * idToken. An AsyncTask then builds the result JSON in the background and delivers it on the main
 * thread. A failed sign-in is reported to ErrorReporter and logged, but the AsyncTask still runs
 * with whatever idToken holds.
 */
package com.obtarel.west.lcd.sdk.internal.auth;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.obtarel.west.lcd.sdk.internal.log.ErrorReporter;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.model.Capabilities;
import com.obtarel.west.lcd.sdk.internal.web.WebNativeApi;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSilentAuth {
    private final static String TAG = GoogleSilentAuth.class.getSimpleName();
    private Activity activity;
    private WebNativeApi.ApiCallback callback;
    /**
     * These two statics are overwritten by each signIn call, so the instances share the latest
     * options and client.
     */
    private static GoogleSignInClient googleClient;
    private static GoogleSignInOptions signInOptions;
    /**
     * Used as the status of every delivered result, whether or not the sign-in succeeded.
     */
    private static int successStatus = 200;
    private String accountName;
    private String idToken;

    public GoogleSilentAuth(Activity activity, String accountName, WebNativeApi.ApiCallback callback) {
        this.activity = activity;
        this.callback = callback;
        this.accountName = accountName;
    }

    public void signIn() {
        // Setting the account name targets the sign-in at the account the caller passed in.
        signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(Capabilities.getGoogleClientId()).requestEmail().setAccountName(this.accountName).build();
        googleClient = GoogleSignIn.getClient(this.activity, signInOptions);
        requestSilentSignIn();
    }

    private void requestSilentSignIn() {
        Task<GoogleSignInAccount> task = googleClient.silentSignIn();
        // Bound to the activity, so the listener follows that activity's lifecycle and is dropped
        // when the activity stops.
        task.addOnCompleteListener(this.activity, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                handleSilentSignInResult(task);
            }
        });
    }

    private void handleSilentSignInResult(@NonNull Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows a sign-in failure as ApiException, which leaves idToken
            // unchanged.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            this.idToken = account.getIdToken();
        } catch (ApiException e) {
            ErrorReporter.report("LCDCOMMON",
                    "AUTHERROR", e.getMessage(), e);
            e.printStackTrace();
        }

        new AsyncTask<Void, Void, JSONObject>() {

            @Override
            protected JSONObject doInBackground(Void... voids) {
                JSONObject json = new JSONObject();
                try {
                    String token = idToken;
                    // the token itself is not logged
                    Logger.debug(TAG, "token received : " + (token != null));
                    json.put("status", successStatus);
                    json.put("key", "token");
                    // If token is null, org.json's put removes the key, so sendTokenResult's
                    // getString throws and the caller receives onError instead of a success.
                    json.put("value", token);
                } catch (JSONException e) {
                    ErrorReporter.report("LCDCOMMON",
                            "AUTHERROR", e.getMessage(), e);
                    // This runs on the background thread, so a failure here calls onError off the
                    // main thread.
                    callback.onError(e);
                }
                return json;
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                this.sendTokenResult(result);
            }

            protected void sendTokenResult(JSONObject result) {
                // Only results containing "status" are delivered; because status is put first, a
                // failure at that step means no callback is made from here.
                if (result.has("status")) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put(result.getString("key"), result.getString("value"));
                        callback.onSuccess(result.getInt("status"), json);
                    } catch (JSONException e) {
                        ErrorReporter.report("LCDCOMMON",
                                "AUTHERROR", e.getMessage(), e);
                        callback.onError(e);
                    }

                }
            }

        }.execute();
    }
}
