/*
 * Keeps the current session in one object created by init(Context), which restores identity values
 * from the "guest" and "session" preferences. track is the entry point for each lifecycle action.
 * With no access token it starts a create-session flow through SdkWebViewManager; otherwise it
 * sends the action to "/session" with the accumulated foreground time. Both paths wrap the
 * caller's callback in SessionCallback, which passes successful responses to updateSession.
 * updateSession stores the token, refreshes CurrentUser, persists the user id through Capabilities
 * and notifies the event handler.
 */
package com.obtarel.west.lcd.sdk.internal.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.common.ApiError;
import com.obtarel.west.lcd.sdk.internal.common.CurrentUser;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.unity.UnityEventHandler;
import com.obtarel.west.lcd.sdk.internal.web.RequestSender;
import com.obtarel.west.lcd.sdk.internal.web.SdkWebViewManager;
import com.obtarel.west.lcd.sdk.user.StoreAccount;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {
	private static SessionManager instance = null;
	private static String tag = SessionManager.class.getSimpleName();
	
	// session information
	private String userId;
	/**
	 * The nickname and password come from the guest preferences, and the nickname can fall back to
	 * the session preferences.
	 */
	private String nickname;
	private String password;
	private String facebookId;
	private List<String> friends;
	private String accessToken;
	/**
	 * The issue and expiry values are stored from each session response, but no method in this
	 * class reads them.
	 */
	private long accessTokenIat;
	private long accessTokenExp;
	/**
	 * lastActionTime and foregroundDuration are in milliseconds. They change only in sendAction
	 * and resetDuration.
	 */
	private long lastActionTime = 0;
	private long foregroundDuration = 0;
	/**
	 * True after a PAUSE action, so the time until the next action is not counted as foreground
	 * time.
	 */
	private boolean paused;
	
	private SessionManager(Context context) {
		// restore session information from storage

		// check guest info
		SharedPreferences guestPreferences = context.getSharedPreferences("guest", Context.MODE_PRIVATE);
		if (guestPreferences != null) {
			nickname = guestPreferences.getString("nickname", null);
			password = guestPreferences.getString("password", null);
			Logger.debug(tag, "found guestPreferences: mobageGamertag=" + nickname);
		}
		
		// restore session
		SharedPreferences sessionPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
		if (sessionPreferences != null) {
			userId = sessionPreferences.getString("user_id", null);
			// A guest nickname takes priority, and the session file's nickname is used only when
			// the guest file has none.
			if (nickname == null) {
				nickname = sessionPreferences.getString("nickname", null);
				Logger.debug(tag, "mobageGamertag was null, using nickname.");
			}
			facebookId = sessionPreferences.getString("facebookId", null);
			Logger.debug(tag, "sessionPreferences: mobageId=" + userId + " mobageGamertag=" + nickname + " mobageFacebookId=" + facebookId);
			
			// Starts empty, and nothing in this class adds to it.
			friends = new ArrayList<String>();
		}
	}

	/**
	 * Only the first call reads preferences, and later calls keep the existing state.
	 */
	public static void init(Context context) {
		if (instance == null) {
			instance = new SessionManager(context);
		}
	}
	
	public static String getUserId() {
		if (instance == null) {
			return null;
		}
		
		return instance.userId;
	}
	
	public static String getNickname() {
		if (instance == null) {
			return null;
		}
		
		return instance.nickname;
	}
	
	public static String getPassword() {
		if (instance == null) {
			return null;
		}

		return instance.password;
	}
	
	public static String getFacebookId() {
		if (instance == null) {
			return null;
		}
		
		return instance.facebookId;
	}
	
	public static List<String> getFriends() {
		if (instance == null) {
			return null;
		}
		
		return instance.friends;
	}

	public static void setAccessToken(String accessToken) {
		if (instance == null) {
			return;
		}
		
		instance.accessToken = accessToken;
	}
	
	public static String getAccessToken() {
		if (instance == null) {
			return null;
		}
		
		return instance.accessToken;
	}
	
	public static void setAccessTokenIat(long iat) {
		if (instance == null) {
			return;
		}
		
		instance.accessTokenIat = iat;
	}
	
	public static void setAccessTokenExp(long exp) {
		if (instance == null) {
			return;
		}
		
		instance.accessTokenExp = exp;
	}
	
	/**
	 * Erases both preference files. Values already loaded into the instance stay in memory until
	 * the process restarts.
	 */
	public static void clearPreferences(Context context) {
		context.getSharedPreferences("guest", Context.MODE_PRIVATE).edit().clear().commit();
		context.getSharedPreferences("session", Context.MODE_PRIVATE).edit().clear().commit();
	}
	
	/**
	 * instance is used without a null check, so init must have run before the first call.
	 */
	public static void track(Activity activity, SessionAction sessionAction, SdkWebViewManager.ResultCallback callback) {
		if (sessionAction == SessionAction.START) {
			// always drop the access token on start
			instance.accessToken = null;
		}

		// A PAUSE before any user id has been saved is dropped. No request is made and the
		// callback is not called.
		if (sessionAction == SessionAction.PAUSE && !Capabilities.hasUserId()) {
			Logger.debug(tag, "User cancel.");
			return;
		}
		
		// START always takes the create path, because its token was just cleared. A 401 failure
		// also clears the token, so the next action recreates the session.
		if (SessionManager.getAccessToken() == null) {
			// no access token yet, create a new session
			instance.createSession(activity, callback);
		} else {
			instance.sendAction(activity, sessionAction, callback);
		}
	}

	public static enum SessionAction {
		START,
		RESUME,
		UPDATE,
		PAUSE
	}
	
	private void sendAction(Activity activity, SessionAction sessionAction, SdkWebViewManager.ResultCallback callback) {
		// Calculate foreground duration
		long now = Calendar.getInstance().getTimeInMillis();
		// The elapsed time is added only while not paused. For example, RESUME at 1000 and PAUSE
		// at 6000 add 5000. A RESUME at 20000 then adds nothing and only moves lastActionTime
		// forward.
		if (paused == false) {
			foregroundDuration += (now - lastActionTime);
		}
		lastActionTime = now;

		if (sessionAction == SessionAction.PAUSE) {
			paused = true;
		} else {
			paused = false;
		}

		// session track parameter
		try {
			JSONObject params = new JSONObject();
			// The duration is sent as the cumulative foreground milliseconds since the last reset,
			// not the time since the previous action.
			params.put("duration", String.valueOf(foregroundDuration));
			params.put("action", sessionAction);

			// build query parameter
			RequestSender.sendRequest(activity,  null, RequestSender.HttpMethod.GET, "/session", params, null, new SessionCallback(callback));
		} catch (JSONException e) {
			Logger.error( tag, e.getMessage() );
		}
	}

	/**
	 * Called when a response reports a new session, restarting the foreground count from now.
	 */
	private void resetDuration() {
		instance.foregroundDuration = 0;
		instance.lastActionTime = Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * create access token
	 */
	private void createSession(final Activity activity, SdkWebViewManager.ResultCallback callback) {
		// If the web view is still busy, the request is skipped, and the callback passed in is
		// never invoked.
		if (SdkWebViewManager.getInstance().getProcessState() != LCDSDK.SDKWebViewProcess.FINISHED) {
			// finished only process
			return;
		}
		SdkWebViewManager.getInstance().startWebView(activity, SdkWebViewManager.WebViewAction.CREATE_SESSION, null, new SessionCallback(callback));
	}
	
	/**
	 * update session info
	 */
	public static void updateSession(JSONObject response) throws JSONException {
		// update session
		SessionManager.setAccessToken(response.getString("accessToken"));
		SessionManager.setAccessTokenIat(response.getLong("accessTokenIat"));
		SessionManager.setAccessTokenExp(response.getLong("accessTokenExp"));

		// update user info
		CurrentUser user = CurrentUser.getInstance();
		user.setUserId(response.getLong("userId"));
		// Persisting the id makes Capabilities.hasUserId true, which allows PAUSE actions to be
		// tracked later.
		Capabilities.saveUserId(user.getUserId());
		// An absent key and an explicit JSON null both clear the field, so stale location data
		// from an earlier session is not kept.
		if (response.has("country") && !response.isNull("country")) {
			user.setCountry(response.getString("country"));
		} else {
			user.setCountry(null);
		}
		if (response.has("region") && !response.isNull("region")) {
			user.setRegion(response.getString("region"));
		} else {
			user.setRegion(null);
		}
		
		if (response.has("city") && !response.isNull("city")) {
			user.setCity(response.getString("city"));
		} else {
			user.setCity(null);
		}
		
		user.setDeveloper(response.getBoolean("developer"));
		
		// An unrecognised store type becomes null instead of failing the update.
		StoreAccount.StoreType storeType = CurrentUser.parseStoreType(response.getString("storeType"));
		String storeUserId = response.getString("storeUserId");
		String advertisingId = (response.has("advertisingId") && !response.isNull("advertisingId"))
			? response.getString("advertisingId") : null;
		// The token slot is set to null here, so the session access token is not copied into the
		// store account.
		user.setStoreAccount(new CurrentUser.StoreCredentials(storeType, storeUserId, advertisingId, null));
		
		// Duration is reset only when the flag is present, non-null and true.
		if (response.has("newSession") && !response.isNull("newSession") && response.getBoolean("newSession")) {
			instance.resetDuration();
		}

		if (response.has("publishedAppVersion") && !response.isNull("publishedAppVersion")) {
			Capabilities.setPublishedAppVersion(response.getString("publishedAppVersion"));
		}

		LCDSDK.EventHandler handler = SdkWebViewManager.getInstance().getEventHandler();
		// A Unity handler receives the raw JSON. Other handlers receive the parsed token and user.
		if (handler instanceof UnityEventHandler) {
			// the unity plugin gets the raw response
			((UnityEventHandler)handler).onSessionUpdate(response);
		} else {
			handler.onSessionUpdate(SessionManager.getAccessToken(), user);
		}
		
	}
	
	/**
	 * Wraps the caller's callback, so the session state is updated before the caller sees the
	 * result.
	 */
	private class SessionCallback implements SdkWebViewManager.ResultCallback {
		SdkWebViewManager.ResultCallback delegate;
		
		SessionCallback(SdkWebViewManager.ResultCallback delegate) {
			this.delegate = delegate;
		}
		
		@Override
		public void onSuccess(JSONObject result) {
			// A null result skips the session update, but the delegate is still told of success.
			if (result != null) {
				try {
					updateSession(result);
				} catch (JSONException e) {
					// A malformed response is reported to the event handler as an LCD_ERROR with
					// code 500. The delegate still receives onSuccess below.
					ApiError error = new ApiError(LCDError.ErrorType.LCD_ERROR, HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
					LCDSDK.EventHandler handler = SdkWebViewManager.getInstance().getEventHandler();
					handler.onSessionError(error);
					e.printStackTrace();
				}
			}
			if (delegate != null) {
				delegate.onSuccess(result);
			}
		}

		@Override
		public void onFailure(LCDError error) {
			// Only a 401 clears the token, which makes the next track call create a new session.
			// Other errors keep it.
			if (error.getErrorCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				setAccessToken(null);
			}
			SdkWebViewManager.getInstance().getEventHandler().onSessionError(error);
			if (delegate != null) {
				delegate.onFailure(error);
			}
		}
		
	}

}
