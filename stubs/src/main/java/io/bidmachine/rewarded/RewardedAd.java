/* Stand-in for the BidMachine SDK's RewardedAd (ad SDK); only the members this project calls.
 * load renders a won request on the main thread (otherwise error 103, no content); show reports the impression, a
 * click, the reward and the close in that order. */
package io.bidmachine.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.bidmachine.utils.BMError;

public class RewardedAd {
    private RewardedListener listener;
    private boolean loaded;

    public RewardedAd(Context context) {
    }

    public void setListener(RewardedListener listener) {
        this.listener = listener;
    }

    public void load(RewardedRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (request.getAuctionResult() == null) {
                listener.onAdLoadFailed(this, new BMError(BMError.NO_CONTENT, "No content"));
            } else {
                loaded = true;
                listener.onAdLoaded(this);
            }
        });
    }

    public boolean canShow() {
        return loaded;
    }

    public void show() {
        if (listener == null) {
            return;
        }
        if (!loaded) {
            listener.onAdShowFailed(this, new BMError(BMError.NO_CONTENT, "The ad is not loaded"));
            return;
        }
        loaded = false;
        listener.onAdImpression(this);
        listener.onAdClicked(this);
        listener.onAdRewarded(this);
        listener.onAdClosed(this, true);
    }
}
