/*
 * SDK-wide constants: the ad types the mediation layer handles, the lowest Android version the
 * SDK starts on and the permissions it needs.
 */
package com.fyber.fairbid.internal

import android.Manifest
import com.fyber.fairbid.ads.PlacementType

object Constants {
    const val MINIMUM_SUPPORTED_SDK_VERSION = 21

    @JvmField
    val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)

    enum class AdType(val placementType: PlacementType, val isFullScreenAd: Boolean) {
        BANNER(PlacementType.BANNER, false),
        INTERSTITIAL(PlacementType.INTERSTITIAL, true),
        REWARDED(PlacementType.REWARDED, true),
        MREC(PlacementType.BANNER, false),
        NATIVE(PlacementType.NATIVE, false),
        UNKNOWN(PlacementType.BANNER, false);

        companion object {
            /**
             * Maps a placement's "type" in the configuration ("banner", "interstitial", ...) to
             * its ad type; anything else is UNKNOWN.
             */
            @JvmStatic
            fun fromPlacementType(type: String?): AdType =
                values().firstOrNull { it.name.equals(type, ignoreCase = true) } ?: UNKNOWN
        }
    }
}
