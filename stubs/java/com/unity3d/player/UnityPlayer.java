/*
 * Plain stand-in for Unity's UnityPlayer (the engine is not part of this SDK): UnitySendMessage
 * only logs the message that Unity would deliver to the named GameObject's method.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    /**
     * Only logs here; Unity would call the named GameObject's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
