/* Stand-in for the Marketplace bridge's MarketplaceNativeListener (the maker's Marketplace SDK); only the members this project calls. */
package com.fyber.marketplace.fairbid.bridge;

public interface MarketplaceNativeListener {
    void onAdLoaded(MarketplaceBridgeAd ad);

    void onAdLoadFailed(MarketplaceAdLoadError error);
}
