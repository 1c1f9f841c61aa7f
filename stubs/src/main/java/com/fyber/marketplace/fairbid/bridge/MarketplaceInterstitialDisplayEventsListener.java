/* Stand-in for the Marketplace bridge's MarketplaceInterstitialDisplayEventsListener (the maker's Marketplace SDK); only the members this project calls. */
package com.fyber.marketplace.fairbid.bridge;

public interface MarketplaceInterstitialDisplayEventsListener {
    void onShow();

    void onShowError(MarketplaceAdShowError error);

    void onClick();

    void onClose();
}
