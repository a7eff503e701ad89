/*
 * Stand-in for Unity's player class (the Unity engine is not served here): only what the
 * bridges call. The host example sets currentActivity; each message is printed as one line.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
