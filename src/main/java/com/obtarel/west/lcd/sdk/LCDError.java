package com.obtarel.west.lcd.sdk;

/**
 * An error reported by the LCD SDK: what kind it is, its code (an HTTP status, a store response
 * code, or 0 for a network failure) and its message.
 */
public interface LCDError {

    /**
     * The kinds of error the SDK reports.
     */
    enum ErrorType {
        LCD_ERROR, NETWORK_ERROR, USER_CANCEL
    }

    ErrorType getErrorType();

    int getErrorCode();

    String getErrorMessage();
}
