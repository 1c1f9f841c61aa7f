/* Stand-in for the Ogury SDK's (older API) OguryInterstitialAd (ad SDK); only the members this project calls.
 * load answers on the main thread: loaded unless the ad unit id contains "nofill" (then error 2008, no fill);
 * show reports displayed, the impression, a click and the close in that order. */
package com.ogury.ed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ogury.core.OguryError;

import io.presage.common.Mediation;

public class OguryInterstitialAd {
    private final String adUnitId;
    private OguryInterstitialAdListener listener;
    private OguryAdImpressionListener impressionListener;
    private String adMarkup;
    private boolean loaded;

    public OguryInterstitialAd(Context context, String adUnitId, Mediation mediation) {
        this.adUnitId = adUnitId;
    }

    public void setListener(OguryInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void setAdImpressionListener(OguryAdImpressionListener listener) {
        this.impressionListener = listener;
    }

    public void setAdMarkup(String adMarkup) {
        this.adMarkup = adMarkup;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (adUnitId != null && adUnitId.contains("nofill")) {
                listener.onAdError(new OguryError(2008, "No fill"));
            } else {
                loaded = true;
                listener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (listener == null) {
            return;
        }
        if (!loaded) {
            listener.onAdError(new OguryError(3203, "The ad is not loaded"));
            return;
        }
        loaded = false;
        listener.onAdDisplayed();
        if (impressionListener != null) {
            impressionListener.onAdImpression();
        }
        listener.onAdClicked();
        listener.onAdClosed();
    }
}
