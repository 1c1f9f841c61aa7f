/* Stand-in for the Liftoff Monetize (Vungle) SDK's RewardedAd (ad SDK); only the members this project calls.
 * play() reports start, the impression, a click, the reward and the end in that order. */
package com.vungle.ads;

import android.content.Context;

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
        listener.onAdClicked(this);
        listener.onAdRewarded(this);
        listener.onAdEnd(this);
    }
}
