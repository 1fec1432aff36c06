package com.netease.ntunisdk.base;

import android.app.Application;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the unisdk host's channel application: the channel's properties, which the host
 * sets, and the application hooks a channel overrides.
 */
public abstract class SdkApplication {
    protected final Context myCtx;
    private final Map<String, String> props = new HashMap<String, String>();

    public SdkApplication(Context context) {
        myCtx = context;
        ApplicationHandler.register(this);
    }

    public abstract String getChannel();

    public void handleOnApplicationAttachBaseContext(Context context, Application mainApplication) {
    }

    public void handleOnApplicationOnCreate(Context context, Application mainApplication) {
    }

    public void setPropStr(String key, String value) {
        props.put(key, value);
    }

    public String getPropStr(String key) {
        String value = props.get(key);
        return value == null ? "" : value;
    }

    public int getPropInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(props.get(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
