package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player: each message sent to a game object is written to the
 * log under the tag "Unity" as "object.method: argument", where the host reads it.
 */
public class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + ": " + message);
    }
}
