/*
 * Forwards SDK events to Unity by calling UnityPlayer.UnitySendMessage on the GameObject
 * "LCDUnityEventHandler", with one method name per event and a string payload. The payload is the
 * event's toString, an incoming JSONObject serialized as is, or a small JSONObject built here.
 * getInstance creates one shared instance on its first call and returns that same instance
 * afterwards.
 */
package com.obtarel.west.lcd.sdk.internal.unity;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.user.User;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityEventHandler implements LCDSDK.EventHandler {
	private static UnityEventHandler instance = null;
	private static final String logTag = UnityEventHandler.class.getSimpleName();

	private UnityEventHandler() {
		super();
	}

	public static UnityEventHandler getInstance() {
		if (instance == null) {
			instance = new UnityEventHandler();
		}
		return instance;
	}

	@Override
	public void onSDKWebViewProcess(LCDSDK.SDKWebViewProcess sdkWebViewProcess) {
		Logger.debug(logTag, "onSDKWebViewProcess : " + sdkWebViewProcess);
		String methodName = "OnSDKWebViewProcess";
		// Unity receives the plain text of sdkWebViewProcess.toString(), with no JSON wrapper.
		String payload = sdkWebViewProcess.toString();
		UnityPlayer.UnitySendMessage("LCDUnityEventHandler", methodName, payload);
	}

	@Override
	public void onRemoteMessage(String message, String extras) {
		Logger.debug(logTag, "onRemoteMessage : " + message + "\n" + extras);
		String methodName = "OnRemoteMessage";
		// Payload shape: {"message": ..., "extras": ...}; org.json removes a key whose value is
		// null, so a null extras is left out. A JSONException only prints a stack trace, and
		// whatever was already put is still sent.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("message", message);
			jsonObject.put("extras", extras);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String payload = jsonObject.toString();
		UnityPlayer.UnitySendMessage("LCDUnityEventHandler", methodName, payload);
	}

	@Override
	public void onSessionUpdate(String method, User user) {
		
	}

	/**
	 * Unlike the interface overload above, this one takes a ready-made session JSON and sends its
	 * serialized form as the OnSessionUpdate payload.
	 */
	public void onSessionUpdate(JSONObject sessionJson) {
		Logger.debug(logTag, "onSessionUpdate : " + sessionJson);
		String methodName = "OnSessionUpdate";
		String payload = sessionJson.toString();
		UnityPlayer.UnitySendMessage("LCDUnityEventHandler", methodName, payload);
	}

	@Override
	public void onSessionError(LCDError lcdError) {
		Logger.debug(logTag, "onSessionError : " + lcdError.getErrorType() + " : " + lcdError.getErrorCode() + " : " + lcdError.getErrorMessage());
		String methodName = "OnSessionError";
		// Payload shape: {"type": error type name, "code": error code, "message": error message},
		// the same keys that UnityOpenSDKWeb.onFailure uses, apart from requestId.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("type", lcdError.getErrorType().toString());
			jsonObject.put("code", lcdError.getErrorCode());
			jsonObject.put("message", lcdError.getErrorMessage());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String payload = jsonObject.toString();
		UnityPlayer.UnitySendMessage("LCDUnityEventHandler", methodName, payload);
	}

	public void onCapabilitiesUpdate(JSONObject capabilitiesJson) {
		Logger.debug(logTag, "onCapabilitiesUpdate : " + capabilitiesJson);
		String methodName = "OnCapabilitiesUpdate";
		String payload = capabilitiesJson.toString();
		UnityPlayer.UnitySendMessage("LCDUnityEventHandler", methodName, payload);
	}

	/**
	 * Like onCapabilitiesUpdate, the JSON is sent unchanged; only the Unity method name differs.
	 */
	public void onGetSocialAccessToken(JSONObject socialTokenJson) {
		Logger.debug(logTag, "onGetSocialAccessToken : " + socialTokenJson);
		String methodName = "OnGetSocialAccessToken";
		String payload = socialTokenJson.toString();
		UnityPlayer.UnitySendMessage("LCDUnityEventHandler", methodName, payload);
	}
}
