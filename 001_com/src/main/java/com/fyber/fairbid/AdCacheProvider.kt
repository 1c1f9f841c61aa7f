/*
 * Wraps an ad the SDK has loaded into the cached ad the adapter keeps until it is shown.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.abstr.CachedAd

interface AdCacheProvider<Ad, Cached : CachedAd> {
    fun create(ad: Ad): Cached
}
