/* Stand-in for the Tapjoy SDK's Tapjoy entry point (ad SDK); only the members this project calls.
 * connect reports success on the main thread; the user token is built from the SDK key given there. */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public class Tapjoy {
    private static final TJPrivacyPolicy privacyPolicy = new TJPrivacyPolicy();
    private static volatile String sdkKey;
    private static volatile boolean connected;
    private static boolean debugEnabled;
    private static boolean advertisingIdOptedOut;
    private static Activity activity;
    private static TJVideoListener videoListener;

    public static String getVersion() {
        return "12.10.0";
    }

    public static TJPrivacyPolicy getPrivacyPolicy() {
        return privacyPolicy;
    }

    public static void optOutAdvertisingID(Context context, boolean optOut) {
        advertisingIdOptedOut = optOut;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    /**
     * Unlike the real SDK, which contacts Tapjoy's servers and can call onConnectFailure, this
     * stub ignores the context and options, never fails and always returns true; isConnected turns
     * true only once the posted callback runs.
     */
    public static boolean connect(Context context, String key, Hashtable<String, ?> options, TJConnectListener listener) {
        sdkKey = key;
        new Handler(Looper.getMainLooper()).post(() -> {
            connected = true;
            if (listener != null) {
                listener.onConnectSuccess();
            }
        });
        return true;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    public static String getUserToken() {
        String key = sdkKey;
        return key == null ? null : "tapjoy-user-token:" + key;
    }

    public static void setActivity(Activity current) {
        activity = current;
    }

    public static synchronized void setVideoListener(TJVideoListener listener) {
        videoListener = listener;
    }

    static synchronized TJVideoListener videoListener() {
        return videoListener;
    }
}
