/*
 * Mutable holder for one network ad request, with three fixed fields. Everything else starts at a
 * default: `DUMMY_PLACEMENT`, an empty network instance id, null optionals and not loaded. Callers
 * fill these in after construction.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.sdk.ads.PMNAd
import com.fyber.fairbid.sdk.placements.Placement

class AdRequestConfig(
    val networkName: String,
    val adType: Constants.AdType,
    val screenUtils: ScreenUtils
) {
    var placement: Placement = Placement.DUMMY_PLACEMENT
    var networkInstanceId: String = ""
    var pmnAd: PMNAd? = null
    var isTestSuiteRequest: Boolean = false
    var marketplaceAuctionResponse: MarketplaceAuctionResponse? = null
    var internalBannerOptions: InternalBannerOptions? = null
    var requestId: String? = null
    var mediationSessionId: String? = null
    var isLoaded = false
}
