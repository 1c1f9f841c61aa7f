/* Stand-in for the HyprMX SDK's HyprMXBannerView (ad SDK); only the members this project calls.
 * loadAd answers on the main thread: loaded unless the placement name contains "nofill"; once a loaded banner is
 * attached to a window it reports the impression and a click. */
package com.hyprmx.android.sdk.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.hyprmx.android.sdk.placement.HyprMXLoadAdListener;

public class HyprMXBannerView extends FrameLayout {
    private final String placementName;
    private final HyprMXBannerSize adSize;
    private HyprMXBannerListener listener;
    private boolean loaded;
    private boolean impressionReported;

    public HyprMXBannerView(Context context, AttributeSet attrs, String placementName, HyprMXBannerSize adSize) {
        super(context, attrs);
        this.placementName = placementName;
        this.adSize = adSize;
    }

    public void setListener(HyprMXBannerListener listener) {
        this.listener = listener;
    }

    public void loadAd(HyprMXLoadAdListener loadListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = placementName != null && !placementName.contains("nofill");
            loadListener.onAdLoaded(loaded);
            if (loaded && isAttachedToWindow()) {
                reportImpression();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) {
            reportImpression();
        }
    }

    private void reportImpression() {
        if (!impressionReported && listener != null) {
            impressionReported = true;
            listener.onAdImpression(this);
            listener.onAdClicked(this);
        }
    }
}
