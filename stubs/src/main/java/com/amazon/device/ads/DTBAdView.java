/* Stand-in for the Amazon Publisher Services SDK's DTBAdView (ad SDK); only the members this project calls.
 * fetchAd renders the bid on the main thread: loaded unless the bid info is empty or contains "nofill" (then
 * onAdFailed); once a loaded banner is attached to a window it reports the impression and a click. */
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class DTBAdView extends FrameLayout {
    private DTBAdBannerListener listener;
    private boolean loaded;
    private boolean impressionFired;

    public DTBAdView(Context context, DTBAdBannerListener listener) {
        super(context);
        this.listener = listener;
    }

    public void fetchAd(String bidInfo) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (bidInfo == null || bidInfo.isEmpty() || bidInfo.contains("nofill")) {
                listener.onAdFailed(this);
            } else {
                loaded = true;
                listener.onAdLoaded(this);
                if (isAttachedToWindow()) {
                    fireImpression();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) {
            fireImpression();
        }
    }

    private void fireImpression() {
        if (!impressionFired && listener != null) {
            impressionFired = true;
            listener.onImpressionFired(this);
            listener.onAdClicked(this);
        }
    }

    public void destroy() {
        loaded = false;
        listener = null;
    }
}
