/* Stand-in for the Pangle SDK's PAGRewardedAd (ad SDK); only the members this project calls.
 * loadAd answers on the main thread: loaded unless the slot id contains "nofill" (then error 20001, no ad);
 * show reports showed, a click, the reward and the dismissal in that order. */
package com.bytedance.sdk.openadsdk.api.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.api.PangleAd;

public class PAGRewardedAd implements PangleAd {
    private PAGRewardedAdInteractionListener listener;
    private boolean shown;

    private PAGRewardedAd() {
    }

    public static void loadAd(String slotId, PAGRewardedRequest request, PAGRewardedAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (slotId != null && slotId.contains("nofill")) {
                listener.onError(20001, "No ad");
            } else {
                listener.onAdLoaded(new PAGRewardedAd());
            }
        });
    }

    public void setAdInteractionListener(PAGRewardedAdInteractionListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        if (shown || listener == null) {
            return;
        }
        shown = true;
        listener.onAdShowed();
        // As an ad on screen: the click half a second in, the rest after a second.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> listener.onAdClicked(), 500);
        handler.postDelayed(() -> {
            listener.onUserEarnedReward(new PAGRewardItem(1, "reward"));
            listener.onAdDismissed();
        }, 1000);
    }
}
