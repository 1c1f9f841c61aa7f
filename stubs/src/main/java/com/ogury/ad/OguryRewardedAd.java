/* Stand-in for the Ogury SDK's OguryRewardedAd (ad SDK); only the members this project calls.
 * load answers on the main thread: loaded unless the ad unit id contains "nofill" (then error 2008, no fill);
 * show reports the impression, a click, the reward and the close in that order. */
package com.ogury.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ogury.ad.common.OguryMediation;

public class OguryRewardedAd {
    private final String adUnitId;
    private OguryRewardedAdListener listener;
    private boolean loaded;

    public OguryRewardedAd(Context context, String adUnitId, OguryMediation mediation) {
        this.adUnitId = adUnitId;
    }

    public void setListener(OguryRewardedAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (adUnitId != null && adUnitId.contains("nofill")) {
                listener.onAdError(this, new OguryAdError(OguryAdError.NO_FILL, "No fill"));
            } else {
                loaded = true;
                listener.onAdLoaded(this);
            }
        });
    }

    public void load(String markup) {
        load();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (listener == null) {
            return;
        }
        if (!loaded) {
            listener.onAdError(this, new OguryAdError(3203, "The ad is not loaded"));
            return;
        }
        loaded = false;
        listener.onAdImpression(this);
        // As an ad on screen: the click half a second in, the rest after a second.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> listener.onAdClicked(this), 500);
        handler.postDelayed(() -> {
            listener.onAdRewarded(this, new OguryReward("reward", "1"));
            listener.onAdClosed(this);
        }, 1000);
    }
}
