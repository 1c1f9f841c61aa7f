/* Stand-in for Unity's UnityPlayer (host engine); only the members this project calls.
 * UnitySendMessage prints what it is sent. */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
