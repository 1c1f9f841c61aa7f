/*
 * The price comparison and the banner-only waterfall allow every placement and NONE allows none.
 * Only WATERFALL and EXCHANGE defer to the placement's own fallback flags.
 */
package com.fyber.fairbid

import com.fyber.fairbid.sdk.placements.Placement

/**
 * Given a [FallbackMode] and a [Placement], check whether the latter can be queried according to
 * the former's specification
 */
object FallbackModeChecker {

    fun canFallback(fallbackMode: FallbackMode, placement: Placement): Boolean =
        when (fallbackMode) {
            FallbackMode.WATERFALL -> placement.canFallbackToMediation()
            FallbackMode.EXCHANGE -> placement.canFallbackToExchange()
            FallbackMode.WATERFALL_FOR_EXCHANGE -> true
            FallbackMode.WATERFALL_BANNER_ONLY -> true
            FallbackMode.NONE -> false
        }

}
