/* Stand-in for the AdColony SDK's AdColony entry point (ad SDK); only the members this project calls.
 * requestInterstitial answers on the main thread: filled unless the zone id contains "nofill" (then
 * onRequestNotFilled); the bidding signals are built from the configured app id. */
package com.adcolony.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

public class AdColony {
    private static AdColonyAppOptions appOptions;
    private static String appId;
    private static AdColonyRewardListener rewardListener;

    public static String getSDKVersion() {
        return "4.7.1";
    }

    public static boolean configure(Activity activity, AdColonyAppOptions options, String id) {
        return configure(options, id);
    }

    public static boolean configure(Application application, AdColonyAppOptions options, String id) {
        return configure(options, id);
    }

    private static synchronized boolean configure(AdColonyAppOptions options, String id) {
        appOptions = options;
        appId = id;
        return true;
    }

    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener,
                                              AdColonyAdOptions options) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (zoneId != null && zoneId.contains("nofill")) {
                listener.onRequestNotFilled(new AdColonyZone(zoneId));
            } else {
                listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener));
            }
        });
        return true;
    }

    public static synchronized String collectSignals() {
        return appId == null ? "" : "adcolony-signals:" + appId;
    }

    public static synchronized AdColonyAppOptions getAppOptions() {
        return appOptions;
    }

    public static synchronized boolean setAppOptions(AdColonyAppOptions options) {
        appOptions = options;
        return true;
    }

    public static synchronized boolean setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
        return true;
    }

    public static synchronized boolean removeRewardListener() {
        rewardListener = null;
        return true;
    }

    static synchronized AdColonyRewardListener rewardListener() {
        return rewardListener;
    }
}
