package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Play services' signed-in account: its email and id token.
 */
public class GoogleSignInAccount {
    private final String email;
    private final String idToken;

    public GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }
}
