package com.obtarel.west.lcd.sdk.internal.billing.client;

/**
 * The outcome of a billing call: the store's response code (or one of the client's own negative
 * codes) and a message. A result is a success, a failure, or neither when the user cancelled.
 */
public class BillingResult {
    static final int RESPONSE_OK = 0;
    static final int RESPONSE_USER_CANCELED = 1;
    static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    static final int REMOTE_EXCEPTION = -1001;
    static final int BAD_RESPONSE = -1002;
    static final int SEND_INTENT_FAILED = -1004;
    public static final int USER_CANCELLED = -1005;
    static final int UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int MISSING_TOKEN = -1007;

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message + " (response: " + response + ")";
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == RESPONSE_OK;
    }

    /**
     * A cancel by the user is neither a success nor a failure.
     */
    public boolean isFailure() {
        return !isSuccess() && response != RESPONSE_USER_CANCELED && response != USER_CANCELLED;
    }

    @Override
    public String toString() {
        return "BillingResult: " + message;
    }
}
