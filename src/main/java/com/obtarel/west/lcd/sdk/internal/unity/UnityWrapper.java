/*
 * Static entry points through which Unity starts SDK operations: SDK web views, the invitation
 * UIs, SDK HTTP requests and social token lookups. Each method wraps the Unity GameObject name and
 * a requestId in a UnityOpenSDKWeb, starts the asynchronous operation, and lets that callback send
 * the result back with UnitySendMessage. Request parameters arrive as JSON strings and are parsed
 * here; several parse errors are turned into an LCD_ERROR ApiError with code 500 and sent through
 * onFailure.
 */
package com.obtarel.west.lcd.sdk.internal.unity;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.bank.VCBundle;
import com.obtarel.west.lcd.sdk.internal.common.ApiError;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.web.RequestSender;
import com.obtarel.west.lcd.sdk.internal.web.SdkWebViewManager;
import com.obtarel.west.lcd.sdk.user.SocialAccount;
import com.obtarel.west.lcd.sdk.user.User;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityWrapper {
	private static final String logTag = UnityWrapper.class.getSimpleName();

	public static void openSDKWebView(Activity activity, String action, String requestParameters, String callbackClassName) {
		Logger.debug(logTag, "action : " + action);
		Logger.debug(logTag, "requestParameters : " + requestParameters);
		Logger.debug(logTag, "callbackClass : " + callbackClassName);

		// Starts as "" rather than null, so when requestParameters has no requestId or is not
		// valid JSON, the error is only logged and replies still carry "requestId": "".
		String requestId = "";
		try {
			JSONObject jsonObject = new JSONObject(requestParameters);
			requestId = jsonObject.getString("requestId");
		} catch (Exception e) {
			Logger.errorWithCause(logTag, e.getMessage(), e);
		}

		final UnityOpenSDKWeb callback = new UnityOpenSDKWeb(callbackClassName, requestId);

		// The "invitation" action uses nothing from requestParameters beyond requestId; success is
		// reported as onSuccess(null), which Unity sees as {"requestId": ...}.
		if (action.equals("invitation")) {
			// UI友達招待ダイアログ表示(ゲーム内招待)
			LCDSDK.getCurrentUser().openInvitationUI(activity, new User.OpenInvitationUICallback() {
				@Override
				public void onComplete(LCDError error) {
					if (error == null) {
						callback.onSuccess(null);
					} else {
						callback.onFailure(error);
					}
				}
			});
		} else {
			SdkWebViewManager.WebViewAction actionEnum = parseAction(action);
			try {
				// requestParameters is parsed a second time for the web view; unlike the requestId
				// lookup above, a failure here is reported to Unity through onFailure.
				JSONObject parameters = new JSONObject(requestParameters);
				SdkWebViewManager.getInstance().startWebView(activity, actionEnum, parameters, callback);
			} catch (JSONException e) {
				Logger.errorWithCause(logTag, e.getMessage(), e);
				callback.onFailure(new ApiError(LCDError.ErrorType.LCD_ERROR, 500, e.getLocalizedMessage()));
			}
		}

	}

	public static void executeSDKHttpRequest(Activity activity, String method, String path, String parameters, String data, String callbackClassName) {
		Logger.debug(logTag, "method : " + method);
		Logger.debug(logTag, "path : " + path);
		Logger.debug(logTag, "parameters : " + parameters);
		Logger.debug(logTag, "data : " + data);
		Logger.debug(logTag, "callbackClass : " + callbackClassName);

		JSONObject jsonParameters = null;
		String requestId = null;
		if (parameters != null) {
			try {
				// Parameters that parse but lack "requestId" keep jsonParameters set and leave
				// requestId null, because getString throws after the assignment; invalid JSON
				// leaves both null. Either failure is only logged.
				if (parameters.length() > 0) {
					jsonParameters = new JSONObject(parameters);
					requestId = jsonParameters.getString("requestId");
				}
			} catch (Exception e) {
				Logger.errorWithCause(logTag, e.getMessage(), e);
			}
		}
		UnityOpenSDKWeb callback = null;
		// A null or empty callbackClassName leaves callback null, and no reply is sent.
		if (callbackClassName != null && callbackClassName.length() > 0) {
			callback = new UnityOpenSDKWeb(callbackClassName, requestId);
		}
		// The inventory path is answered from VCBundle.getAsList: method, parameters and data are
		// ignored for it, and nothing is passed to RequestSender.
		if (path.equals("/bank/inventory")) {
			final UnityOpenSDKWeb finalCallback = callback;
			VCBundle.getAsList(activity, new VCBundle.VCBundleCallback() {
				@Override
				public void onComplete(List<VCBundle> bundles, LCDError lcdError) {
					if (finalCallback == null) {
						return;
					}
					if (lcdError != null) {
						finalCallback.onFailure(lcdError);
						return;
					}
					try {
						// Success payload: {"items": [{"sku", "title", "price", "priceCode",
						// "displayPrice", "detail", "usdPrice", "currency", "value"}, ...]}, one
						// object per bundle in list order; UnityOpenSDKWeb then adds requestId.
						JSONObject jsonObject = new JSONObject();
						JSONArray jsonArray = new JSONArray();
						for (int i = 0; i < bundles.size(); i++) {
							VCBundle bundle = bundles.get(i);
							JSONObject item = new JSONObject();
							item.put("sku", bundle.getSKU());
							item.put("title", bundle.getTitle());
							item.put("price", bundle.getPrice());
							item.put("priceCode", bundle.getPriceCode());
							item.put("displayPrice", bundle.getDisplayPrice());
							item.put("detail", bundle.getDetail());
							item.put("usdPrice", bundle.getUsdPrice());
							item.put("currency", bundle.getCurrency());
							item.put("value", bundle.getValue());
							jsonArray.put(item);
						}
						jsonObject.put("items", jsonArray);
						finalCallback.onSuccess(jsonObject);
					} catch (JSONException e1) {
						Logger.errorWithCause(logTag, e1.getMessage(), e1);
						finalCallback.onFailure(new ApiError(LCDError.ErrorType.LCD_ERROR, 500, e1.getLocalizedMessage()));
					}
				}
			});
			return;
		}
		try {
			JSONObject jsonData = null;
			// Null or empty data is sent as a null jsonData; anything else must be a JSON object
			// string.
			if (data != null && data.length() > 0) {
				jsonData = new JSONObject(data);
			}
			// method must match a RequestSender.HttpMethod constant name exactly, since valueOf is
			// case-sensitive.
			RequestSender.HttpMethod enumMethod = RequestSender.HttpMethod.valueOf(method);
			RequestSender.sendRequest(activity, enumMethod, path, jsonParameters, jsonData, callback);
		} catch (JSONException e) {
			Logger.errorWithCause(logTag, e.getMessage(), e);
			if (callback != null) {
				callback.onFailure(new ApiError(LCDError.ErrorType.LCD_ERROR, 500, e.getLocalizedMessage()));
			}
		}
	}

	/**
	 * Unlike executeSDKHttpRequest, the callback is built here whatever callbackClassName holds.
	 */
	public static void getGoogleAccount(Activity activity, String requestId, String callbackClassName) {
		final UnityOpenSDKWeb callback = new UnityOpenSDKWeb(callbackClassName, requestId);
		SocialAccount.getGoogleAccount(activity, new SocialAccount.ISocialTokenCallback() {
			@Override
			public void onComplete(String accessToken) {
				try {
					// The token string is parsed as a JSON object. If parsing fails, only the
					// stack trace is printed and Unity gets no reply. No token, as after a
					// cancelled sign-in, replies without "socialAccessToken".
					JSONObject jsonObject = (accessToken == null ? null : new JSONObject(accessToken));
					callback.onSuccess(jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static void getFacebookToken(Activity activity, String fbAppId, String requestId, String callbackClassName) {
		final UnityOpenSDKWeb callback = new UnityOpenSDKWeb(callbackClassName, requestId);
		SocialAccount.getFacebookToken(activity, fbAppId, new SocialAccount.ISocialTokenCallback() {
			@Override
			public void onComplete(String accessToken) {
				try {
					// Same contract as getGoogleAccount: the token must be a JSON object string or
					// null, or no reply is sent.
					JSONObject jsonObject = (accessToken == null ? null : new JSONObject(accessToken));
					callback.onSuccess(jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Reports only success or failure: a null error becomes onSuccess(null), so Unity gets {} or
	 * {"requestId": id}.
	 */
	public static void openExternalInvitationUI(Activity activity, String text, String requestId, String callbackClassName) {
		final UnityOpenSDKWeb callback = new UnityOpenSDKWeb(callbackClassName, requestId);
		LCDSDK.getCurrentUser().openExternalInvitationUI(activity, text, new User.OpenInvitationUICallback() {
			@Override
			public void onComplete(LCDError error) {
				if (error != null) {
					callback.onFailure(error);
				} else {
					callback.onSuccess(null);
				}
			}
		});
	}

	/**
	 * Maps the Unity action string to a WebViewAction by exact, case-sensitive match; any other
	 * value, null included, falls back to CREATE_SESSION, so "Purchase" yields CREATE_SESSION.
	 */
	private static SdkWebViewManager.WebViewAction parseAction(String actionString) {
		SdkWebViewManager.WebViewAction action = SdkWebViewManager.WebViewAction.CREATE_SESSION;
		if ("createSession".equals(actionString)) {
			action = SdkWebViewManager.WebViewAction.CREATE_SESSION;
		} else if ("purchase".equals(actionString)) {
			action = SdkWebViewManager.WebViewAction.PURCHASE;
		} else if ("linkAccount".equals(actionString)) {
			action = SdkWebViewManager.WebViewAction.LINK_ACCOUNT;
		} else if ("loadAccount".equals(actionString)) {
			action = SdkWebViewManager.WebViewAction.LOAD_ACCOUNT;
		}
		return action;
	}
}
