/* Stand-in for the Liftoff Monetize (Vungle) SDK's InterstitialAd (ad SDK); only the members this project calls.
 * play() reports start, the impression, a click and the end in that order. */
package com.vungle.ads;

import android.content.Context;

public class InterstitialAd extends BaseAd {
    private final AdConfig adConfig;
    private InterstitialAdListener adListener;

    public InterstitialAd(Context context, String placementId, AdConfig adConfig) {
        super(context, placementId);
        this.adConfig = adConfig;
    }

    public InterstitialAdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(InterstitialAdListener adListener) {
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
        InterstitialAdListener listener = adListener;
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
        listener.onAdEnd(this);
    }
}
