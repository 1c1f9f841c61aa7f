/* Stand-in for the Liftoff Monetize (Vungle) SDK's RewardedAd (ad SDK); only the members this project calls.
 * play() reports start and the impression, then a click half a second later and the reward and the end a second
 * later, as an ad on screen for a second. */
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedAd extends BaseAd {
    private final AdConfig adConfig;
    private RewardedAdListener adListener;

    public RewardedAd(Context context, String placementId, AdConfig adConfig) {
        super(context, placementId);
        this.adConfig = adConfig;
    }

    public RewardedAdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(RewardedAdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    BaseAdListener listener() {
        return adListener;
    }

    public boolean canPlayAd() {
        return isLoaded();
    }

    public void play() {
        RewardedAdListener listener = adListener;
        if (listener == null) {
            return;
        }
        if (!isLoaded()) {
            listener.onAdFailedToPlay(this, new VungleError(VungleError.NO_SERVE, "The ad is not loaded"));
            return;
        }
        consume();
        listener.onAdStart(this);
        listener.onAdImpression(this);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> listener.onAdClicked(this), 500);
        handler.postDelayed(() -> {
            listener.onAdRewarded(this);
            listener.onAdEnd(this);
        }, 1000);
    }
}
