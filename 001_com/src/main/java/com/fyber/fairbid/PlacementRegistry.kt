/*
 * The HyprMX rewarded ads by placement name: those the adapter has started loading, and those
 * being shown, which HyprMxRewardedListener reports to.
 */
package com.fyber.fairbid

import java.util.concurrent.ConcurrentHashMap

internal object PlacementRegistry {
    val loadingAds = ConcurrentHashMap<String, RewardedFetcher>()

    val adsByPlacement = ConcurrentHashMap<String, RewardedFetcher>()
}
