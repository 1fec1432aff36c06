/*
 * Adapts BillingManager setup errors to a WebNativeApi callback by sending the error's message as
 * JSON under "error", together with its error code.
 */
package com.obtarel.west.lcd.sdk.internal.billing;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.web.WebNativeApi;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingResponder implements BillingManager.SetupCallback
{
    private WebNativeApi.ApiCallback callback;

    public BillingResponder(WebNativeApi.ApiCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onReady(BillingManager manager) {

    }

    private void notifyError(LCDError error)
    {
        sendError(error, callback);
    }

    /**
     * Errors are delivered through onSuccess with the error code, so the web side receives a JSON
     * body. Only a JSON failure while building that body goes to onError.
     */
    public static void sendError(LCDError error, WebNativeApi.ApiCallback callback)
    {
        try {
            JSONObject e = new JSONObject();
            e.put("error", error.getErrorMessage());
            callback.onSuccess(error.getErrorCode(), e);
        } catch (JSONException e1) {
            callback.onError(e1);
        }
    }

    @Override
    public void onError(LCDError error)
    {
        notifyError(error);
    }
}
