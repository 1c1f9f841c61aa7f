/* Stand-in for the HyprMX SDK's HyprMXBannerListener (ad SDK); only the members this project calls. */
package com.hyprmx.android.sdk.banner;

public interface HyprMXBannerListener {
    void onAdClicked(HyprMXBannerView view);

    void onAdOpened(HyprMXBannerView view);

    void onAdClosed(HyprMXBannerView view);

    void onAdLeftApplication(HyprMXBannerView view);

    void onAdImpression(HyprMXBannerView view);
}
