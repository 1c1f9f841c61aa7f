/* Stand-in for the Marketplace bridge's MarketplaceBannerDisplayEventsListener (the maker's Marketplace SDK); only the members this project calls. */
package com.fyber.marketplace.fairbid.bridge;

public interface MarketplaceBannerDisplayEventsListener {
    void onShow();

    void onClick();

    void onSizeChange(int width, int height);
}
