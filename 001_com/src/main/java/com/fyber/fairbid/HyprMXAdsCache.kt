/*
 * The HyprMX banners the adapter has started loading, by placement name; a banner leaves it when
 * its load fails or when it is shown.
 */
package com.fyber.fairbid

import java.util.concurrent.ConcurrentHashMap

internal object HyprMXAdsCache {
    val banners = ConcurrentHashMap<String, HyprMXCachedBannerAd>()
}
