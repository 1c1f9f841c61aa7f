/* Stand-in for the ironSource SDK's IronSource demand-only API (ad SDK); only the members this project calls, plus
 * showISDemandOnlyRewardedVideo, the show counterpart of the rewarded load the project calls.
 * Loads answer on the main thread through the listeners set here (or the banner layout's listener): loaded unless
 * the instance id contains "nofill" (then error 509, no ads to show). A show reports opened, then a click half a
 * second later and the reward (rewarded) and closed a second later, as an ad on screen for a second. */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.logger.IronSourceError;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IronSource {
    private static final Set<String> readyInterstitials = new HashSet<>();
    private static final Set<String> readyRewardedVideos = new HashSet<>();
    private static final Map<String, String> metaData = new HashMap<>();
    private static ISDemandOnlyInterstitialListener interstitialListener;
    private static ISDemandOnlyRewardedVideoListener rewardedVideoListener;
    private static String mediationType;
    private static boolean consent;

    private static boolean noFill(String instanceId) {
        return instanceId != null && instanceId.contains("nofill");
    }

    private static IronSourceError noAds() {
        return new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show");
    }

    public static void setMediationType(String type) {
        mediationType = type;
    }

    /**
     * This stub only stores the consent value and nothing reads it back; the real SDK applies it
     * to the ads it requests.
     */
    public static void setConsent(boolean value) {
        consent = value;
    }

    /**
     * Meta data is only kept in a map that nothing reads, whereas the real SDK acts on the keys it
     * is given.
     */
    public static synchronized void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    /**
     * Both lifecycle calls are empty here, so the activity's resume and pause are ignored; the
     * real SDK uses them to follow the foreground activity.
     */
    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void loadISDemandOnlyInterstitial(Activity activity, String instanceId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ISDemandOnlyInterstitialListener listener = interstitialListener;
            if (noFill(instanceId)) {
                if (listener != null) {
                    listener.onInterstitialAdLoadFailed(instanceId, noAds());
                }
                return;
            }
            synchronized (IronSource.class) {
                readyInterstitials.add(instanceId);
            }
            if (listener != null) {
                listener.onInterstitialAdReady(instanceId);
            }
        });
    }

    public static synchronized boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return readyInterstitials.contains(instanceId);
    }

    public static void showISDemandOnlyInterstitial(String instanceId) {
        ISDemandOnlyInterstitialListener listener = interstitialListener;
        boolean ready;
        synchronized (IronSource.class) {
            ready = readyInterstitials.remove(instanceId);
        }
        if (listener == null) {
            return;
        }
        if (!ready) {
            listener.onInterstitialAdShowFailed(instanceId, noAds());
            return;
        }
        listener.onInterstitialAdOpened(instanceId);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> listener.onInterstitialAdClicked(instanceId), 500);
        handler.postDelayed(() -> listener.onInterstitialAdClosed(instanceId), 1000);
    }

    public static void loadISDemandOnlyRewardedVideo(Activity activity, String instanceId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ISDemandOnlyRewardedVideoListener listener = rewardedVideoListener;
            if (noFill(instanceId)) {
                if (listener != null) {
                    listener.onRewardedVideoAdLoadFailed(instanceId, noAds());
                }
                return;
            }
            synchronized (IronSource.class) {
                readyRewardedVideos.add(instanceId);
            }
            if (listener != null) {
                listener.onRewardedVideoAdLoadSuccess(instanceId);
            }
        });
    }

    public static synchronized boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return readyRewardedVideos.contains(instanceId);
    }

    public static void showISDemandOnlyRewardedVideo(String instanceId) {
        ISDemandOnlyRewardedVideoListener listener = rewardedVideoListener;
        boolean ready;
        synchronized (IronSource.class) {
            ready = readyRewardedVideos.remove(instanceId);
        }
        if (listener == null) {
            return;
        }
        if (!ready) {
            listener.onRewardedVideoAdShowFailed(instanceId, noAds());
            return;
        }
        listener.onRewardedVideoAdOpened(instanceId);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> listener.onRewardedVideoAdClicked(instanceId), 500);
        handler.postDelayed(() -> {
            listener.onRewardedVideoAdRewarded(instanceId);
            listener.onRewardedVideoAdClosed(instanceId);
        }, 1000);
    }

    public static ISDemandOnlyBannerLayout createBannerForDemandOnly(Activity activity, ISBannerSize size) {
        return activity == null ? null : new ISDemandOnlyBannerLayout(activity, size);
    }

    public static void loadISDemandOnlyBanner(Activity activity, ISDemandOnlyBannerLayout layout, String instanceId) {
        new Handler(Looper.getMainLooper()).post(() -> layout.answerLoad(instanceId, noFill(instanceId)));
    }
}
