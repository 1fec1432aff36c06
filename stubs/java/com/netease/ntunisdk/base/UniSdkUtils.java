package com.netease.ntunisdk.base;

import android.util.Log;

/**
 * Stand-in for the unisdk host's log helpers.
 */
public class UniSdkUtils {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
