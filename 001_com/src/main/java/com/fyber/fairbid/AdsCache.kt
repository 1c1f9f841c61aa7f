/*
 * The HyprMX interstitials by placement name: those the adapter has started loading, and those
 * being shown, which PlacementShowListener reports to.
 */
package com.fyber.fairbid

import java.util.concurrent.ConcurrentHashMap

internal object AdsCache {
    val loadingAds = ConcurrentHashMap<String, HyprMXCachedInterstitialAd>()

    val adsByPlacement = ConcurrentHashMap<String, HyprMXCachedInterstitialAd>()
}
