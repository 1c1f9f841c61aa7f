/* Stand-in for Google's next-gen mobile ads SDK RewardedAd (ad SDK); only the members this project calls.
 * load answers on the main thread: loaded unless the ad unit id contains "nofill" (then a no-fill LoadAdError);
 * show reports showed and the impression, then a click half a second later and the reward and dismissed a second
 * later, as an ad on screen for a second. */
package com.google.android.libraries.ads.mobile.sdk.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

public class RewardedAd {
    private RewardedAdEventCallback adEventCallback;
    private boolean shown;

    private RewardedAd() {
    }

    public static void load(AdRequest request, AdLoadCallback<RewardedAd> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String adUnitId = request.getAdUnitId();
            if (adUnitId != null && adUnitId.contains("nofill")) {
                callback.onAdFailedToLoad(new LoadAdError("No fill."));
            } else {
                callback.onAdLoaded(new RewardedAd());
            }
        });
    }

    public void setAdEventCallback(RewardedAdEventCallback callback) {
        this.adEventCallback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        RewardedAdEventCallback callback = adEventCallback;
        if (shown) {
            if (callback != null) {
                callback.onAdFailedToShowFullScreenContent(new FullScreenContentError("The ad has already been shown."));
            }
            return;
        }
        shown = true;
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            if (callback != null) {
                callback.onAdClicked();
            }
        }, 500);
        handler.postDelayed(() -> {
            if (rewardListener != null) {
                rewardListener.onUserEarnedReward(() -> 1);
            }
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        }, 1000);
    }
}
