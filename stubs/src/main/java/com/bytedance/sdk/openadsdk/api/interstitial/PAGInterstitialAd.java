/* Stand-in for the Pangle SDK's PAGInterstitialAd (ad SDK); only the members this project calls.
 * loadAd answers on the main thread: loaded unless the slot id contains "nofill" (then error 20001, no ad);
 * show reports showed, a click and the dismissal in that order. */
package com.bytedance.sdk.openadsdk.api.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.api.PangleAd;

public class PAGInterstitialAd implements PangleAd {
    private PAGInterstitialAdInteractionListener listener;
    private boolean shown;

    private PAGInterstitialAd() {
    }

    public static void loadAd(String slotId, PAGInterstitialRequest request, PAGInterstitialAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (slotId != null && slotId.contains("nofill")) {
                listener.onError(20001, "No ad");
            } else {
                listener.onAdLoaded(new PAGInterstitialAd());
            }
        });
    }

    public void setAdInteractionListener(PAGInterstitialAdInteractionListener listener) {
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
            listener.onAdDismissed();
        }, 1000);
    }
}
