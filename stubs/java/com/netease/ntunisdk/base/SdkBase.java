package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the unisdk host's channel base class: the channel's properties and features, the
 * other login channels the host loaded, and the host's side of each channel call. What a channel
 * reports (loginDone, checkOrderDone, extendFuncCall) is written to the log under the tag
 * "UniSDK", where the host reads it.
 */
public abstract class SdkBase {
    public static final String TAG = "UniSDK";

    protected Context myCtx;
    protected boolean hasInit = false;
    public final Map<String, SdkBase> loginSdkInstMap = new HashMap<String, SdkBase>();
    private final Map<String, String> props = new HashMap<String, String>();
    private final Set<String> features = new HashSet<String>();

    public SdkBase(Context context) {
        myCtx = context;
    }

    public void setPropStr(String key, String value) {
        props.put(key, value);
    }

    public String getPropStr(String key) {
        String value = props.get(key);
        return value == null ? "" : value;
    }

    public void setPropInt(String key, int value) {
        props.put(key, String.valueOf(value));
    }

    public int getPropInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(props.get(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setFeature(String feature, boolean enabled) {
        if (enabled) {
            features.add(feature);
        } else {
            features.remove(feature);
        }
    }

    public boolean hasFeature(String feature) {
        return features.contains(feature);
    }

    public boolean hasLogin() {
        return getPropInt("LOGIN_STAT", 0) == 1;
    }

    public void loginDone(int code) {
        Log.i(TAG, "loginDone: " + code);
    }

    public void checkOrderDone(OrderInfo order) {
        Log.i(TAG, "checkOrderDone: " + order);
    }

    public void extendFuncCall(String json) {
        Log.i(TAG, "extendFuncCall: " + json);
    }

    public void init(OnFinishInitListener listener) {
    }

    public void login() {
    }

    public void logout() {
    }

    public void openManager() {
    }

    public String getLoginSession() {
        return "";
    }

    public String getLoginUid() {
        return "";
    }

    public String getChannel() {
        return "";
    }

    public void upLoadUserInfo() {
    }

    protected void gameLoginSuccess() {
    }

    public void checkOrder(OrderInfo order) {
    }

    public Map<String, String> getJfQueryOrderlMap(OrderInfo orderInfo) {
        return new HashMap<String, String>();
    }

    public void sdkOnResume() {
    }

    public void sdkOnPause() {
    }

    protected String getUniSDKVersion() {
        return "";
    }

    public String getSDKVersion(String channel) {
        return "";
    }

    public void guestBind() {
    }

    public void switchAccount() {
    }

    public void extendFunc(String json) {
    }

    protected void trackCustomEvent(String eventName, String json) {
    }

    public void sdkOnNewIntent(Intent intent) {
    }

    public void updateRank(String rankId, double score) {
    }

    public void updateAchievement(String achieveId, int stepNum) {
    }

    public void displayLeaderboard(String param) {
    }

    public void displayAchievement() {
    }
}
