package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play services' sign-in client. The sign-in screen is an intent whose result
 * the host supplies; a silent sign-in for a named account succeeds with an id token made from the
 * client id and that account, and without an account fails with ApiException.
 */
public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final int SIGN_IN_REQUIRED = 4;

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context.getApplicationContext();
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtra("serverClientId", options.serverClientId);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        String account = options.accountName;
        if (account == null || account.isEmpty()) {
            return Task.forFailure(new ApiException(SIGN_IN_REQUIRED, "No account to sign in"));
        }
        try {
            JSONObject claims = new JSONObject();
            claims.put("aud", options.serverClientId);
            claims.put("email", account);
            claims.put("iat", System.currentTimeMillis() / 1000);
            String idToken = Base64.encodeToString(claims.toString().getBytes("UTF-8"),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            context.getSharedPreferences(GoogleSignIn.PREFERENCES, Context.MODE_PRIVATE)
                    .edit().putString("account", account).commit();
            return Task.forResult(new GoogleSignInAccount(account, idToken));
        } catch (JSONException | UnsupportedEncodingException e) {
            return Task.forFailure(new ApiException(SIGN_IN_REQUIRED, e.getMessage()));
        }
    }
}
