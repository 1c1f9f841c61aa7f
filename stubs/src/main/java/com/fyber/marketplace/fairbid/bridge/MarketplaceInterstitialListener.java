/* Stand-in for the Marketplace bridge's MarketplaceInterstitialListener (the maker's Marketplace SDK); only the members this project calls. */
package com.fyber.marketplace.fairbid.bridge;

public interface MarketplaceInterstitialListener {
    void onAdLoaded(MarketplaceInterstitialAd ad);

    void onAdLoadFailed(MarketplaceAdLoadError error);
}
