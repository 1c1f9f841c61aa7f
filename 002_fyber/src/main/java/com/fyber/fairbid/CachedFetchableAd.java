/*
 * Combines fetching, ad event callbacks, event listening and caching into one contract.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.mediation.abstr.CachedAd;

public interface CachedFetchableAd<TpnAd, LoadError> extends AdFetcher, AdEventCallback<TpnAd, LoadError>, AdEventListener3, CachedAd {
}
