/* Stand-in for the Marketplace bridge's MarketplaceAdShowError (the maker's Marketplace SDK); only the members this project calls. */
package com.fyber.marketplace.fairbid.bridge;

public enum MarketplaceAdShowError {
    AD_NOT_READY
}
