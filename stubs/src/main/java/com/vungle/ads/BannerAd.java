/* Stand-in for the Liftoff Monetize (Vungle) SDK's BannerAd (ad SDK); only the members this project calls, plus the
 * banner view (getBannerView) and finishAd() a banner display needs. Once the loaded banner's view is attached to a
 * window it reports start, the impression and a click. */
package com.vungle.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class BannerAd extends BaseAd {
    private final BannerAdSize adSize;
    private BannerAdListener adListener;
    private FrameLayout bannerView;
    private boolean impressionReported;

    public BannerAd(Context context, String placementId, BannerAdSize adSize) {
        super(context, placementId);
        this.adSize = adSize;
    }

    public BannerAdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(BannerAdListener adListener) {
        this.adListener = adListener;
    }

    public BannerAdSize getAdSize() {
        return adSize;
    }

    @Override
    BaseAdListener listener() {
        return adListener;
    }

    public View getBannerView() {
        if (!isLoaded()) {
            return null;
        }
        if (bannerView == null) {
            bannerView = new FrameLayout(getContext()) {
                @Override
                protected void onAttachedToWindow() {
                    super.onAttachedToWindow();
                    reportImpression();
                }
            };
        }
        return bannerView;
    }

    private void reportImpression() {
        if (!impressionReported && adListener != null) {
            impressionReported = true;
            adListener.onAdStart(this);
            adListener.onAdImpression(this);
            adListener.onAdClicked(this);
        }
    }

    public void finishAd() {
        if (adListener != null && impressionReported) {
            adListener.onAdEnd(this);
        }
        bannerView = null;
    }
}
