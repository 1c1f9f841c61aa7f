/* Stand-in for the Amazon Publisher Services SDK's DTBAdInterstitial (ad SDK); only the members this project calls.
 * fetchAd renders the bid on the main thread: loaded unless the bid info is empty or contains "nofill" (then
 * onAdFailed); show reports open and the impression, then a click half a second later and the video's completion and
 * close a second later, as an ad on screen for a second. */
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

public class DTBAdInterstitial {
    private final DTBAdInterstitialListener listener;
    private final View adView;
    private boolean loaded;

    public DTBAdInterstitial(Activity activity, DTBAdInterstitialListener listener) {
        this.listener = listener;
        this.adView = new FrameLayout(activity);
    }

    public void fetchAd(String bidInfo) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (bidInfo == null || bidInfo.isEmpty() || bidInfo.contains("nofill")) {
                listener.onAdFailed(adView);
            } else {
                loaded = true;
                listener.onAdLoaded(adView);
            }
        });
    }

    public void show() {
        if (!loaded || listener == null) {
            return;
        }
        loaded = false;
        listener.onAdOpen(adView);
        listener.onImpressionFired(adView);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> listener.onAdClicked(adView), 500);
        handler.postDelayed(() -> {
            listener.onVideoCompleted(adView);
            listener.onAdClosed(adView);
        }, 1000);
    }
}
