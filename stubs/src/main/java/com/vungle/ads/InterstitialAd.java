/* Stand-in for the Liftoff Monetize (Vungle) SDK's InterstitialAd (ad SDK); only the members this project calls.
 * play() reports start and the impression, then a click half a second later and the end a second later, as an ad
 * on screen for a second. */
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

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
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> listener.onAdClicked(this), 500);
        handler.postDelayed(() -> listener.onAdEnd(this), 1000);
    }
}
