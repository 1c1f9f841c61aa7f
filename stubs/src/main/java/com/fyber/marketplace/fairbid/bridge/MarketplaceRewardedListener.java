/* Stand-in for the Marketplace bridge's MarketplaceRewardedListener (the maker's Marketplace SDK); only the members this project calls. */
package com.fyber.marketplace.fairbid.bridge;

public interface MarketplaceRewardedListener {
    void onAdLoaded(MarketplaceRewardedAd ad);

    void onAdLoadFailed(MarketplaceAdLoadError error);
}
