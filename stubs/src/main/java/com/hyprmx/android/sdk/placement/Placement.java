/* Stand-in for the HyprMX SDK's Placement (ad SDK); only the members this project calls.
 * loadAd answers on the main thread: available unless the placement name contains "nofill"; showAd reports started
 * and the impression, then the reward (for a rewarded show listener) and the close a second later, as an ad on
 * screen for a second. */
package com.hyprmx.android.sdk.placement;

import android.os.Handler;
import android.os.Looper;

import com.hyprmx.android.sdk.core.HyprMXErrors;

public class Placement {
    private final String name;
    private boolean adAvailable;

    public Placement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isAdAvailable() {
        return adAvailable;
    }

    public void loadAd(HyprMXLoadAdListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            adAvailable = name != null && !name.contains("nofill");
            listener.onAdLoaded(adAvailable);
        });
    }

    public void showAd(HyprMXShowListener listener) {
        if (!adAvailable) {
            listener.onAdDisplayError(this, HyprMXErrors.DISPLAY_ERROR);
            return;
        }
        adAvailable = false;
        listener.onAdStarted(this);
        listener.onAdImpression(this);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (listener instanceof HyprMXRewardedShowListener) {
                ((HyprMXRewardedShowListener) listener).onAdRewarded(this, "reward", 1);
            }
            listener.onAdClosed(this, true);
        }, 1000);
    }
}
