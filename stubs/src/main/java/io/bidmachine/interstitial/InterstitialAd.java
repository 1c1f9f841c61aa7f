/* Stand-in for the BidMachine SDK's InterstitialAd (ad SDK); only the members this project calls.
 * load renders a won request on the main thread (otherwise error 103, no content); show reports the impression, a
 * click and the close in that order. */
package io.bidmachine.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.bidmachine.utils.BMError;

public class InterstitialAd {
    private InterstitialListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public void load(InterstitialRequest request) {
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
        listener.onAdClosed(this, true);
    }
}
