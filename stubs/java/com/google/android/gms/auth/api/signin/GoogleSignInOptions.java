/*
 * Holds only the client id and account name; requestEmail is ignored, where Play services adds the
 * email scope.
 */
package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Play services' sign-in options: the client id an id token is asked for and
 * the account a silent sign-in is for.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, null);

    final String serverClientId;
    final String accountName;

    private GoogleSignInOptions(String serverClientId, String accountName) {
        this.serverClientId = serverClientId;
        this.accountName = accountName;
    }

    public static final class Builder {
        private String serverClientId;
        private String accountName;

        public Builder(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
            accountName = options.accountName;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, accountName);
        }
    }
}
