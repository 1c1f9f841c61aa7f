/*
 * The fallback modes an ad unit uses when its configuration names none.
 */
package com.fyber.fairbid

object FallbackModeDefaults {
    @JvmField
    val ON_REQUEST = FallbackMode.WATERFALL

    @JvmField
    val ON_SHOW = FallbackMode.WATERFALL

    @JvmField
    val FALLBACK_MODE_ON_SHOW = ON_SHOW

    @JvmField
    val defaultFallbackMode = ON_SHOW
}

typealias AdUnitConfigDefaults = FallbackModeDefaults

typealias EmptyArrays = FallbackModeDefaults
