/* Stand-in for the Ogury SDK's OguryBannerAdViewListener (ad SDK); only the members this project calls. */
package com.ogury.ad;

public interface OguryBannerAdViewListener {
    void onAdLoaded(OguryBannerAdView ad);

    void onAdImpression(OguryBannerAdView ad);

    void onAdClicked(OguryBannerAdView ad);

    void onAdClosed(OguryBannerAdView ad);

    void onAdError(OguryBannerAdView ad, OguryAdError error);
}
