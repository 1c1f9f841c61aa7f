/*
 * Holds either a cached ad or a fetch failure, never both; isSuccess is true exactly when the ad
 * is present.
 */
package com.fyber.fairbid.mediation.abstr

import com.fyber.fairbid.common.lifecycle.FetchFailure

class DisplayableFetchResult {
    val cachedAd: CachedAd?
    val fetchFailure: FetchFailure?
    val isSuccess: Boolean
        get() = cachedAd != null

    constructor(ad: CachedAd) {
        cachedAd = ad
        fetchFailure = null
    }

    constructor(fetchFailure: FetchFailure) {
        this.fetchFailure = fetchFailure
        cachedAd = null
    }
}
