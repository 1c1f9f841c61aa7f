/* Stand-in for Google Mobile Ads' AdView (ad SDK); only the members this project calls.
 * loadAd answers on the main thread: loaded unless the ad unit id contains "nofill" (then ERROR_CODE_NO_FILL);
 * once a loaded banner is attached to a window it reports its impression and a click. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;
    private boolean impressionReported;

    public AdView(Context context) {
        super(context);
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener == null) {
                return;
            }
            if (adUnitId != null && adUnitId.contains("nofill")) {
                adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."));
            } else {
                loaded = true;
                adListener.onAdLoaded();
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
        if (!impressionReported && adListener != null) {
            impressionReported = true;
            adListener.onAdImpression();
            adListener.onAdClicked();
        }
    }

    public void destroy() {
        loaded = false;
        adListener = null;
    }
}
