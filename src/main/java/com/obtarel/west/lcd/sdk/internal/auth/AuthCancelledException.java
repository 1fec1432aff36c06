/*
 * Unchecked exception for a user-cancelled authorization, carrying a fixed message.
 */
package com.obtarel.west.lcd.sdk.internal.auth;

public class AuthCancelledException extends RuntimeException {
    public AuthCancelledException() {
        super("authorization.user.cancel");
    }
}
