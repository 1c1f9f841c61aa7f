/* Stand-in for the Unity Ads SDK's UnityAds (ad SDK); only the members this project calls.
 * initialize and load answer on the main thread: a load succeeds unless the placement id contains "nofill" (then
 * UnityAdsLoadError.NO_FILL); show reports start, then a click half a second later and completion (COMPLETED) a
 * second later, as an ad on screen for a second. */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class UnityAds {
    public enum UnityAdsInitializationError {
        INTERNAL_ERROR
    }

    public enum UnityAdsLoadError {
        INITIALIZE_FAILED, INTERNAL_ERROR, INVALID_ARGUMENT, NO_FILL, TIMEOUT
    }

    public enum UnityAdsShowError {
        NOT_INITIALIZED, NOT_READY, INVALID_ARGUMENT, ALREADY_SHOWING, INTERNAL_ERROR, NO_CONNECTION,
        VIDEO_PLAYER_ERROR, TIMEOUT
    }

    public enum UnityAdsShowCompletionState {
        SKIPPED, COMPLETED
    }

    private static final Set<String> loadedPlacements = new HashSet<>();
    private static boolean debugMode;

    public static String getVersion() {
        return "4.9.2";
    }

    public static boolean isSupported() {
        return true;
    }

    public static void initialize(Context context, String gameId, boolean testMode,
                                  IUnityAdsInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onInitializationComplete();
            }
        });
    }

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (placementId != null && placementId.contains("nofill")) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No fill for " + placementId);
                return;
            }
            synchronized (UnityAds.class) {
                loadedPlacements.add(placementId);
            }
            listener.onUnityAdsAdLoaded(placementId);
        });
    }

    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        boolean loaded;
        synchronized (UnityAds.class) {
            loaded = loadedPlacements.remove(placementId);
        }
        if (!loaded) {
            listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Placement is not ready");
            return;
        }
        listener.onUnityAdsShowStart(placementId);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> listener.onUnityAdsShowClick(placementId), 500);
        handler.postDelayed(() -> listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED), 1000);
    }
}
