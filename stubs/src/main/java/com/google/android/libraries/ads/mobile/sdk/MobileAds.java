/* Stand-in for Google's next-gen mobile ads SDK MobileAds (ad SDK); only the members this project calls.
 * initialize() reports completion on the main thread; the app's mute and volume settings are kept and can be read. */
package com.google.android.libraries.ads.mobile.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.libraries.ads.mobile.sdk.common.RequestConfiguration;
import com.google.android.libraries.ads.mobile.sdk.common.VersionInfo;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus;
import com.google.android.libraries.ads.mobile.sdk.initialization.OnAdapterInitializationCompleteListener;

import java.util.Collections;
import java.util.Map;

/**
 * initialize ignores its context and config and reports, on the main thread, an empty adapter
 * status map and the delay before the posted task ran; getVersion returns a fixed value, not the
 * SDK's own version.
 */
public final class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();
    private static boolean userMutedApp;
    private static float userControlledAppVolume = 1f;

    private MobileAds() {
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static void initialize(Context context, InitializationConfig config,
                                  OnAdapterInitializationCompleteListener listener) {
        long start = System.currentTimeMillis();
        new Handler(Looper.getMainLooper()).post(() -> {
            long latency = System.currentTimeMillis() - start;
            listener.onAdapterInitializationComplete(new InitializationStatus() {
                @Override
                public long getTotalLatency() {
                    return latency;
                }

                @Override
                public Map<String, Object> getAdapterStatusMap() {
                    return Collections.emptyMap();
                }
            });
        });
    }

    public static VersionInfo getVersion() {
        return new VersionInfo(0, 23, 0);
    }

    public static void setUserMutedApp(boolean muted) {
        userMutedApp = muted;
    }

    public static void setUserControlledAppVolume(float volume) {
        userControlledAppVolume = volume;
    }

    public static boolean isUserMutedApp() {
        return userMutedApp;
    }

    public static float getUserControlledAppVolume() {
        return userControlledAppVolume;
    }
}
