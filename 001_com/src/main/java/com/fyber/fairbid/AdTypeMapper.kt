/*
 * The numeric ad type code an analytics event's request section carries: the code of the ad
 * type's placement type (banner 0, interstitial 1, rewarded 2).
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants

object AdTypeMapper {
    @JvmStatic
    fun toCode(adType: Constants.AdType): Int = adType.placementType.internalCode
}
