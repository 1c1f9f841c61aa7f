/*
 * Maps each placement type to a fixed integer code, 0 through 3.
 */
package com.fyber.fairbid.ads

public enum class PlacementType(public val internalCode: Int) {
    BANNER(0x0),
    INTERSTITIAL(0x1),
    REWARDED(0x2),
    NATIVE(0x3)
}
