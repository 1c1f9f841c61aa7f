/*
 * Both ALL_BUT modes allow every placement and NONE allows none. Only the ONLY_ modes defer to the
 * placement's own fallback flags.
 */
package com.fyber.fairbid

import com.fyber.fairbid.sdk.placements.Placement

/**
 * Given a [FallbackMode] and a [Placement], check whether the latter can be queried according to
 * the former's specification
 */
object FallbackModeChecker {

    fun isFallbackAllowed(fallbackMode: FallbackMode, placement: Placement): Boolean =
        when (fallbackMode) {
            FallbackMode.ONLY_MEDIATION -> placement.canFallbackToMediation()
            FallbackMode.ONLY_EXCHANGE -> placement.canFallbackToExchange()
            FallbackMode.ALL_BUT_WATERFALL -> true
            FallbackMode.ALL_BUT_EXCHANGE -> true
            FallbackMode.NONE -> false
        }

}
