/*
 * Turns SdkWebViewManager results into Unity messages: each result is serialized to JSON and sent
 * with UnitySendMessage to the GameObject named by className, calling its "onSuccess" or
 * "onFailure" method. A non-null requestId given at construction is added to both kinds of
 * payload.
 */
package com.obtarel.west.lcd.sdk.internal.unity;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.web.SdkWebViewManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityOpenSDKWeb implements SdkWebViewManager.ResultCallback {
	private static final String logTag = UnityOpenSDKWeb.class.getSimpleName();
	/**
	 * Name of the Unity GameObject that receives the replies; it is passed to UnitySendMessage
	 * unchanged.
	 */
	private String className = null;
	private String requestId = null;

	public UnityOpenSDKWeb(String className, String requestId) {
		super();
		this.className = className;
		this.requestId = requestId;
	}

	@Override
	public void onSuccess(JSONObject data) {
		Logger.debug(logTag, "onSuccess : " + data);
		Logger.debug(logTag, "class name : " + className);
		String methodName = "onSuccess";
		// A null result becomes {}, and with a requestId {"requestId": id}, so Unity can match the
		// reply to its request.
		if (data == null) {
			data = new JSONObject();
		}
		if (requestId != null) {
			try {
				// The key is written into the JSONObject the caller passed in, so the caller's own
				// object gains "requestId".
				data.put("requestId", requestId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		String payload = data.toString();
		UnityPlayer.UnitySendMessage(className, methodName, payload);
	}

	@Override
	public void onFailure(LCDError lcdError) {
		Logger.debug(logTag, "onFailure : " + lcdError.getErrorType() + " : " + lcdError.getErrorCode() + " : " + lcdError.getErrorMessage());
		Logger.debug(logTag, "class name : " + className);
		String methodName = "onFailure";
		// Payload shape: {"type", "code", "message", plus "requestId" when set}; if a put fails,
		// the keys added before it are still sent.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("type", lcdError.getErrorType().toString());
			jsonObject.put("code", lcdError.getErrorCode());
			jsonObject.put("message", lcdError.getErrorMessage());
			if (requestId != null) {
				jsonObject.put("requestId", requestId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String payload = jsonObject.toString();
		UnityPlayer.UnitySendMessage(className, methodName, payload);
	}
}
