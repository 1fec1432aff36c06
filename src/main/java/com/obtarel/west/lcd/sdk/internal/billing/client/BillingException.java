/*
 * Checked exception that carries a BillingResult, whose message becomes the exception message.
 * Every constructor leads into the one taking a BillingResult and a cause.
 */
package com.obtarel.west.lcd.sdk.internal.billing.client;

public class BillingException extends Exception {
    /**
     * Kept so that callers can read the response code through getResult.
     */
    BillingResult result;

    public BillingException(BillingResult r) {
        this(r, null);
    }

    public BillingException(int response, String message) {
        this(new BillingResult(response, message));
    }

    public BillingException(BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        this.result = r;
    }

    public BillingException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    public BillingResult getResult() {
        return this.result;
    }
}
