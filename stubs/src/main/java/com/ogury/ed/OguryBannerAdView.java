/* Stand-in for the Ogury SDK's (older API) OguryBannerAdView (ad SDK); only the members this project calls.
 * loadAd answers on the main thread: loaded unless the ad unit contains "nofill" (then error 2008, no fill); once a
 * loaded banner is attached to a window it reports displayed, the impression and a click. */
package com.ogury.ed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.ogury.core.OguryError;

import io.presage.common.Mediation;

public class OguryBannerAdView extends FrameLayout {
    private OguryBannerAdListener listener;
    private OguryAdImpressionListener impressionListener;
    private OguryBannerAdSize adSize;
    private String adUnit;
    private String adMarkup;
    private boolean loaded;
    private boolean impressionReported;

    public OguryBannerAdView(Context context, Mediation mediation) {
        super(context);
    }

    public void setListener(OguryBannerAdListener listener) {
        this.listener = listener;
    }

    public void setAdImpressionListener(OguryAdImpressionListener listener) {
        this.impressionListener = listener;
    }

    public void setAdSize(OguryBannerAdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnit(String adUnit) {
        this.adUnit = adUnit;
    }

    public void setAdMarkup(String adMarkup) {
        this.adMarkup = adMarkup;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (adUnit != null && adUnit.contains("nofill")) {
                listener.onAdError(new OguryError(2008, "No fill"));
            } else {
                loaded = true;
                listener.onAdLoaded();
                if (isAttachedToWindow()) {
                    reportImpression();
                }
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
        if (impressionReported) {
            return;
        }
        impressionReported = true;
        if (listener != null) {
            listener.onAdDisplayed();
        }
        if (impressionListener != null) {
            impressionListener.onAdImpression();
        }
        if (listener != null) {
            listener.onAdClicked();
        }
    }
}
