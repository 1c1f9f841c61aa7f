/* Stand-in for the Marketplace bridge's MarketplaceRewardedDisplayEventsListener (the maker's Marketplace SDK); only the members this project calls. */
package com.fyber.marketplace.fairbid.bridge;

public interface MarketplaceRewardedDisplayEventsListener {
    void onShow();

    void onShowError(MarketplaceAdShowError error);

    void onClick();

    void onClose();

    void onReward();
}
