/* Stand-in for the Marketplace bridge's MarketplaceNativeDisplayEventsListener (the maker's Marketplace SDK); only the members this project calls. */
package com.fyber.marketplace.fairbid.bridge;

public interface MarketplaceNativeDisplayEventsListener {
    void onShow();

    void onClick();

    void onError(MarketplaceAdShowError error);
}
