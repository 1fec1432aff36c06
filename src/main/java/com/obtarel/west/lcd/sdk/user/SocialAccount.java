/*
 * Obtains a social access token and hands it back as a JSON string through ISocialTokenCallback.
 * The Google flow chains two steps: GoogleAuth.launchSignIn reports a result holding a
 * googleAccount string, and that string is passed to GoogleSilentAuth.signIn, whose result carries
 * the token. The Facebook flow runs a single FacebookAuth.login. A token arrives wrapped as
 * {"socialAccessToken": ...}. On failure the Google flow passes null, while the Facebook flow
 * passes a JSON object with an error key.
 */
package com.obtarel.west.lcd.sdk.user;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.internal.auth.FacebookAuth;
import com.obtarel.west.lcd.sdk.internal.auth.GoogleAuth;
import com.obtarel.west.lcd.sdk.internal.auth.GoogleSilentAuth;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.web.WebNativeApi.ApiCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialAccount {

    private static String TAG = SocialAccount.class.getSimpleName();

    /**
     * The callback may be null, and every path checks it before use. A failure in either step, or
     * a first result without googleAccount, ends in onComplete(null).
     */
    public static void getGoogleAccount(final Activity activity, final ISocialTokenCallback callback) {

        ApiCallback apiCallback = new ApiCallback() {
            @Override
            public void onSuccess(int statusCode, JSONObject result) {
                try {
                    // getString throws when the first result lacks googleAccount. The catch below
                    // then handles it, so the silent step never runs and the caller receives null.
                    new GoogleSilentAuth(activity, result.getString("googleAccount"), new ApiCallback() {
                        @Override
                        public void onSuccess(int statusCode, JSONObject result) {
                            if (callback != null) {
                                JSONObject jsonObject = new JSONObject();
                                if (result != null) {
                                    try {
                                        // If the result has no token key, get throws and the put
                                        // is skipped. The caller then receives the string {}
                                        // rather than null.
                                        jsonObject.put("socialAccessToken", (String) result.get("token"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    callback.onComplete(jsonObject.toString());
                                } else {
                                    callback.onComplete(null);
                                }
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            try {
                                JSONObject data = new JSONObject();
                                // String.valueOf turns a null exception message into the text
                                // null, so the logged object still has an error entry.
                                data.put("error", String.valueOf(e.getMessage()));
                                Logger.error(TAG, data.toString());
                            } catch (JSONException e1) {
                                Logger.error(TAG, e1.getMessage());
                            }
                            if (callback != null) {
                                callback.onComplete(null);
                            }
                        }
                    }).signIn();
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onComplete(null);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onComplete(null);
                }
            }
        };
        new GoogleAuth(activity, apiCallback).launchSignIn();
    }

    /**
     * appId is passed to FacebookAuth unchanged. The callback may be null on both the success and
     * error paths.
     */
    public static void getFacebookToken(final Activity activity, final String appId, final ISocialTokenCallback callback) {
        ApiCallback apiCallback = new ApiCallback() {
            @Override
            public void onSuccess(int statusCode, JSONObject result) {
                if (callback != null) {
                    if (result != null) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // A missing facebookToken key leaves the object empty, so the caller
                            // receives {} instead of null.
                            jsonObject.put("socialAccessToken", (String) result.get("facebookToken"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onComplete(jsonObject.toString());
                    } else {
                        callback.onComplete(null);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("error", String.valueOf(e.getMessage()));
                    Logger.error(TAG, jsonObject.toString());

                    if (callback != null) {
                        // Unlike the Google flow, the caller receives the error JSON, e.g.
                        // {"error":"..."}, where a token would go. A non-null string therefore
                        // does not by itself mean a token was obtained.
                        callback.onComplete(jsonObject.toString());
                    }
                } catch (JSONException e2) {
                    // If the error object cannot be built, only the log records it and the
                    // callback is not called.
                    Logger.error(TAG, "Failed to create result data for 'JSON format error'");
                }
            }
        };
        FacebookAuth facebookAuth = new FacebookAuth(activity, appId, apiCallback);
        try {
            // A JSONException thrown by login itself reaches the callback as an error too.
            facebookAuth.login();
        } catch (JSONException e) {
            apiCallback.onError(e);
        }
    }

    /**
     * Receives either a JSON string or null. Each flow above determines which shape a given
     * outcome produces.
     */
    public interface ISocialTokenCallback {
        void onComplete(String token);
    }
}
