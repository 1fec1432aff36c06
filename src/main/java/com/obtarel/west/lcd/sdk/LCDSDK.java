package com.obtarel.west.lcd.sdk;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.obtarel.west.lcd.sdk.internal.common.ApiError;
import com.obtarel.west.lcd.sdk.internal.common.CurrentUser;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.model.Capabilities;
import com.obtarel.west.lcd.sdk.internal.model.SessionManager;
import com.obtarel.west.lcd.sdk.internal.unity.UnityEventHandler;
import com.obtarel.west.lcd.sdk.internal.web.RequestSender;
import com.obtarel.west.lcd.sdk.internal.web.SdkWebViewManager;
import com.obtarel.west.lcd.sdk.user.User;

import java.lang.reflect.InvocationTargetException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The entry point for the LCD Games API.
 * <p>
 * Calling the LCD API services requires that init be called from your activity that is running in the foreground. <br>
 * In your {@code Activity.onCreate()} method:
 * LCDSDK.init(activity, handler);
 * <p>
 * The EventHandler receives the LCD SDK events: onSessionUpdate, onSessionError, onSDKWebViewProcess and onRemoteMessage. <br>
 * EventHandler.onSessionUpdate is triggered when a user logs in or out of your game <br>
 * EventHandler.onSessionError is triggered when there is an issue retrieving session data <br>
 * EventHandler.onSDKWebViewProcess is triggered when the SDKWebViewProcess has started, appeared, or has finished <br>
 * <p>
 * There are also three LCD SDK helper methods {@code LCDSDK.reportEvent}, {@code LCDSDK.getCurrentUser()}, and {@code LCDSDK.getAccessToken()}) <br>
 * {@code LCDSDK.reportEvent} is used to report game play events to the LCD Platform <br>
 * {@code LCDSDK.getCurrentUser()} allows you to fetch information about whomever is currently logged in your game <br>
 * {@code LCDSDK.getAccessToken()} gives you access to the user's LCD Platform credential <br>
 */
public class LCDSDK {

    /**
     * Log tag shared by every message from this class.
     */
    private static String TAG = LCDSDK.class.getSimpleName();

    private static LCDSDK instance;
    private Timer resumeTimer;
    private boolean resumed = false;

    /**
     * Rejects a null handler, a null activity or a finishing activity. The three managers are set
     * up in this order, and each gets the application context or the handler rather than the
     * activity.
     */
    private LCDSDK(final Activity activity, final EventHandler handler) {
        try {
            if (handler == null || activity == null || activity.isFinishing()) {
                throw new InvalidParameterException();
            }
            Logger.info(TAG, "LCDSDK.onCreate() is called");
            // The application context is passed so that nothing kept by these setup calls depends
            // on this activity's lifetime.
            Capabilities.init(activity.getApplicationContext());
            Logger.info(TAG, "Finished Capabilities.init()");
            SessionManager.init(activity.getApplicationContext());
            Logger.info(TAG, "Finished Credentials.init()");
            SdkWebViewManager.init(handler);
            Logger.info(TAG, "Finished SDKWebViewManager.init()");

        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalStateException("lcd.json is invalid JSON file.");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new IllegalStateException("Application is not managed in package manager.");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new IllegalStateException("SHA-1 algorithm is not supported.");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to reflect the methods in old android version.");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to reflect the methods in old android version.");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to reflect the methods in old android version.");
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to reflect the methods in old android version.");
        }
    }

    /**
     * Called with the currently running activity and event handler.
     *
     * @param activity the currently running activity
     * @param handler  the object used to transfer information between the SDK and the game
     */
    public static void init(final Activity activity, final EventHandler handler) {
        // Only the first init builds the SDK, and later calls are ignored once instance is set.
        // The assignment happens inside the posted runnable, so instance is still null until the
        // UI thread runs it.
        if (instance == null) {
            // Construction runs on the UI thread. When init is already called on that thread,
            // runOnUiThread runs the block at once.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    instance = new LCDSDK(activity, handler);
                    //wrapping json object from java to unity
                    if (handler instanceof UnityEventHandler) {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("sandbox", Capabilities.isSandbox());
                            json.put("staging", Capabilities.isStaging());
                            json.put("debugLog", Capabilities.isDebugLog());
                            json.put("fullScreen", Capabilities.isFullScreen());
                            json.put("sdkVersion", Capabilities.getSdkVersion());
                            json.put("appVersion", Capabilities.getAppVersion());
                            ((UnityEventHandler) handler).onCapabilitiesUpdate(json);
                        } catch (JSONException e) {
                            // A JSON failure is only logged. The resume below still runs.
                            Logger.error(TAG, e.getMessage());
                        }
                        resume(activity);
                    }
                }
            });
        }
    }

    /**
     * Called when {@code Activity.onResume} is called.
     *
     * @param activity the currently running activity
     */
    public static void resume(final Activity activity) {
        // Does nothing before init. The web view manager gets the new activity before the activity
        // check below, so it is updated even when that check then throws.
        Logger.info(TAG, "Calling resume()");
        if (instance == null) {
            Logger.info(TAG, "Instance is null, aborting resume");
            return;
        }
        if (SdkWebViewManager.getInstance() != null) {
            SdkWebViewManager.getInstance().onResume();
            SdkWebViewManager.getInstance().setActivity(activity);
        }

        // A null or finishing activity is rejected with InvalidParameterException after the web
        // view manager has already been updated.
        if (activity == null || activity.isFinishing()) {
            throw new InvalidParameterException();
        }

        if (instance != null) {
            SessionManager.track(activity, SessionManager.SessionAction.RESUME, null);
            // Only one periodic timer exists between resume and pause. Repeated resumes keep the
            // first timer and the activity its task captured.
            if (instance.resumeTimer == null) {
                TimerTask resumeTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the timer thread, not the UI thread, and uses the activity from
                        // the resume that created this timer.
                        SessionManager.track(activity, SessionManager.SessionAction.UPDATE, null);
                    }
                };
                // A daemon timer, so it does not keep the process alive. The first update comes
                // 180000 ms (3 minutes) after resume, then every 3 minutes.
                instance.resumeTimer = new Timer(true);
                // session update every three minutes
                instance.resumeTimer.schedule(resumeTimerTask,
                        180000L,
                        180000L);
            }
        }

        // Set on the first resume. Pause does not clear it.
        if(!instance.resumed) {
            instance.resumed = true;
        }
    }

    /**
     * Called when {@code Activity.onPause} is called.
     *
     * @param activity the currently running activity
     */
    public static void pause(final Activity activity) {
        Logger.info(TAG, "Calling pause()");
        if (instance == null) {
            Logger.info(TAG, "Instance is null, aborting pause");
            return;
        }
        // resumeTimer is null when no resume has run since the last pause.
        if (instance.resumeTimer != null) {
            instance.resumeTimer.cancel();
            instance.resumeTimer = null;
        }
        SessionManager.track(activity, SessionManager.SessionAction.PAUSE, null);
    }

    /**
     * Gets the authorization access token.
     * <p>
     * This access token could be used for calling the API services.
     *
     * @return a instance representing the access token. When it fails to get access token, the method returns null.
     */
    public static String getAccessToken() {
        // Returns null before init, whatever state SessionManager holds.
        if (instance != null) {
            return SessionManager.getAccessToken();
        }
        return null;
    }

    /**
     * Use the {@code getCurrentUser} method to access a {@link com.obtarel.west.lcd.sdk.user.User} object that represents the user that's currently logged in.
     * This is handy for creating user information UI elements.
     * This can return null if no user is logged in.
     *
     * @return the object representing the user that's currently logged in
     */
    public static User getCurrentUser() {
        if (instance != null) {
            return CurrentUser.getInstance();
        }
        return null;
    }

    /**
     * Use the {@code getSDKVersion} method to retrieve the current SDK version.
     *
     * @return the current SDK version number
     */
    public static String getSDKVersion() {
        // Does not check instance, so it can be read before init.
        return Capabilities.getSdkVersion();
    }

    /**
     * Use the {@code isSandbox} method to determine if the SDK is currently running sandbox
     * or production mode.
     *
     * @return {@code true} if sandbox mode is enabled, {@code false} if production
     */
    public static boolean isSandbox() {
        return Capabilities.isSandbox();
    }

    /**
     * Use the {@code isStaging} method to determine if the SDK is currently running production
     * or staging mode.
     *
     * @return {@code true} if staging mode is enabled, {@code false} if production
     */
    public static boolean isStaging() {
        return Capabilities.isStaging();
    }

    /**
     * Use the {@code reportEvent} method to send event information to the LCD Platform.
     *
     * @param eventCategory the event namespace
     * @param eventId       the event enumeration as a string
     * @param timestamp     used to override the default time data; the default time is the time
     *                      the API call is invoked by your game
     * @param payload       user defined arbitrary data
     * @param playerState   the state of a player's character
     */
    public static void reportEvent(String eventCategory, String eventId, Long timestamp, String payload, String playerState) {
        reportEvent(eventCategory, eventId, timestamp, payload, playerState, null);
    }

    /**
     * Use the {@code reportEvent} method to send event information to the LCD Platform.
     *
     * @param eventCategory the event namespace
     * @param eventId       the event enumeration as a string
     * @param timestamp     used to override the default time data; the default time is the time
     *                      the API call is invoked by your game
     * @param payload       user defined arbitrary data
     * @param playerState   the state of a player's character
     * @param callback      the callback to handle response or error with
     */
    public static void reportEvent(String eventCategory, String eventId, Long timestamp, String payload, String playerState,
                                   final ReportEventCallback callback) {
        // Logs the payload and player state in full at debug level.
        Logger.debug(TAG, "reportEvent: eventCategory=" + eventCategory + " eventId=" + eventId + " timestamp=" + timestamp + " payload=" + payload + " playerState=" + playerState);
        final JSONObject requestJsonObject = new JSONObject();
        final JSONObject jsonData = new JSONObject();
        try {
            // eventType goes in the request object, while payload, playerState and eventTime go in
            // the data object. A null payload or player state is left out rather than sent as
            // null.
            requestJsonObject.put("eventType", "GAME");
            if (payload != null) {
                jsonData.put("payload", payload);
            }
            if (playerState != null) {
                jsonData.put("playerState", playerState);
            }
            // A null timestamp means now, in milliseconds since the epoch.
            jsonData.put("eventTime", timestamp != null ? timestamp : Calendar.getInstance().getTimeInMillis());
        }catch (JSONException e) {
            Logger.errorWithCause(TAG, "reportEvent: Analytics data error: ", e);
            if (callback != null) {
                // A JSON failure is reported as LCD_ERROR 500, and no request is sent.
                callback.onComplete(new ApiError(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage()));
            }
            return;
        }
        // The category and id are joined into the path as is. For example, "level" and "clear"
        // give "/analytics/level/clear", and a null one becomes "null".
        RequestSender.sendRequest(
                null,
                RequestSender.HttpMethod.POST,
                "/analytics/" + eventCategory+ "/" + eventId,
                requestJsonObject,
                jsonData,
                new SdkWebViewManager.ResultCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        if (callback != null) {
                            // A null error tells the callback that the report succeeded.
                            callback.onComplete(null);
                        }
                    }

                    @Override
                    public void onFailure(LCDError error) {
                        Logger.warn(TAG, "Error sending analytics: error=" + error.getErrorMessage());
                        if (callback != null) {
                            callback.onComplete(error);
                        }
                    }
                }
        );
    }

    /**
     * Use the {@code getCurrentAppVersion} method to retrieve the current application version code
     *
     * @return the current application version code
     */
    public static String getCurrentAppVersion() {
        return Capabilities.getAppVersion();
    }

    /**
     * Use the {@code getPublishedAppVersion} method to retrieve the current published application version.
     *
     * @return the current published application version code
     */
    public static String getPublishedAppVersion() {
        return Capabilities.getPublishedAppVersion();
    }

    /**
     * Stages reported through EventHandler.onSDKWebViewProcess.
     */
    public enum SDKWebViewProcess {
        STARTED, APPEARED, FINISHED
    }

    /**
     * Is used for handling events about LCD SDK WebView events and push message events.
     */
    public interface EventHandler {
        /**
         * Called when LCD SDK WebView process's action is happened.
         *
         * @param action the action for LCD SDK WebView to launch.
         */
        public void onSDKWebViewProcess(SDKWebViewProcess action);

        /**
         * Called when session is switched.
         *
         * @param accessToken the access token for the signed in user
         * @param lcdUser     the current user
         */
        public void onSessionUpdate(String accessToken, User lcdUser);

        /**
         * Called when session error is occurred.
         *
         * @param error the error object
         */
        public void onSessionError(LCDError error);

        /**
         * Called when remote notification arrived.
         *
         * @param showInfoJson    the json string for showing notification.
         * @param customDataJson  the json string for LCD SDK.
         */
        public void onRemoteMessage(String showInfoJson, String customDataJson);
    }

    /**
     * Invoked when an Analytics report has finished
     */
    public interface ReportEventCallback {
        /**
         * Called when the operation is complete with an optional error object
         *
         * @param error LCDError or null
         */
        public void onComplete(LCDError error);
    }
}
