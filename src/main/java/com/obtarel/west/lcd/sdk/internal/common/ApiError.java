package com.obtarel.west.lcd.sdk.internal.common;

import com.obtarel.west.lcd.sdk.LCDError;

/**
 * The SDK's LCDError. Pages and SdkWebViewManager name the type with a word: "network" is a
 * network error, "cancel" a user cancel, and any other word an LCD error.
 */
public class ApiError implements LCDError {
    private final ErrorType errorType;
    private final int errorCode;
    private final String errorMessage;

    public ApiError(ErrorType errorType, int errorCode, String errorMessage) {
        this.errorType = errorType;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public ApiError(String type, int errorCode, String errorMessage) {
        this(parseType(type), errorCode, errorMessage);
    }

    private static ErrorType parseType(String type) {
        if ("network".equals(type)) {
            return ErrorType.NETWORK_ERROR;
        } else if ("cancel".equals(type)) {
            return ErrorType.USER_CANCEL;
        }
        return ErrorType.LCD_ERROR;
    }

    @Override
    public ErrorType getErrorType() {
        return errorType;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "ApiError [type=" + errorType + ", code=" + errorCode + ", message=" + errorMessage + "]";
    }
}
