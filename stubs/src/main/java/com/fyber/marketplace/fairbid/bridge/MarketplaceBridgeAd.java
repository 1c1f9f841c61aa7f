/* Stand-in for the Marketplace bridge's MarketplaceBridgeAd (the maker's Marketplace SDK); only the members this project calls. */
package com.fyber.marketplace.fairbid.bridge;

public interface MarketplaceBridgeAd {
}
