package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for Google Play services' GoogleSignIn: hands out clients and remembers, in the app's
 * preferences, the last account that signed in.
 */
public final class GoogleSignIn {
    static final String PREFERENCES = "google_sign_in";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("account", null);
        return email == null ? null : new GoogleSignInAccount(email, null);
    }
}
