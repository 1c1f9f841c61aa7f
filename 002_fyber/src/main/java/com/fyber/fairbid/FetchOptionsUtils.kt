/*
 * Extension helpers on FetchOptions: one names the ad type for display, the other finds the
 * matching network model among the placement's ad units.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.sdk.placements.Placement

/**
 * MREC-sized banners give "MREC"; any other case, other banner sizes included, gives adType's
 * string.
 */
fun FetchOptions.getAdTypeName() = if (adType == Constants.AdType.BANNER) {
    val bannerSize = internalBannerOptions?.bannerSize
    if (bannerSize == BannerSize.MREC) {
        "MREC"
    } else {
        adType
    }
} else {
    adType
}.toString()

/**
 * Returns null for a missing or dummy placement, or when no model matches name, ad type and
 * instance id; the first match across all ad units wins.
 */
fun FetchOptions.findNetworkModel(): NetworkModel? = placement
    ?.takeIf { it != Placement.DUMMY_PLACEMENT }
    ?.adUnits
    ?.flatMap { it.networkModels }
    ?.find {
        it.name == networkName &&
                it.adType == adType &&
                it.instanceId == networkInstanceId
    }
