/* Stand-in for Google's next-gen mobile ads SDK BannerAd (ad SDK); only the members this project calls.
 * Once its AdView is attached to a window and an event callback is set, it reports the impression and a click. */
package com.google.android.libraries.ads.mobile.sdk.banner;

public class BannerAd {
    private final AdView adView;
    private final AdSize adSize;
    private BannerAdEventCallback adEventCallback;
    private boolean impressionReported;

    BannerAd(AdView adView, AdSize adSize) {
        this.adView = adView;
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdEventCallback(BannerAdEventCallback callback) {
        this.adEventCallback = callback;
        if (adView.isAttachedToWindow()) {
            onDisplayed();
        }
    }

    void onDisplayed() {
        if (!impressionReported && adEventCallback != null) {
            impressionReported = true;
            adEventCallback.onAdImpression();
            adEventCallback.onAdClicked();
        }
    }
}
