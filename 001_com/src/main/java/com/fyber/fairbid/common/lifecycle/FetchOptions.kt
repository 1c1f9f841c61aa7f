/*
 * What an adapter needs to fetch one network instance: the request config (network, ad type,
 * instance, placement, programmatic ad, banner options) and the request traits (hybrid setup flag
 * and the ad request id).
 */
package com.fyber.fairbid.common.lifecycle

import com.fyber.fairbid.AdRequestConfig

class FetchOptions(val adRequest: AdRequestConfig, val adTraits: Pair<Boolean, String?>?) {
    val networkName get() = adRequest.networkName
    val adType get() = adRequest.adType
    val networkInstanceId get() = adRequest.networkInstanceId
    val placement get() = adRequest.placement
    val pmnAd get() = adRequest.pmnAd
    val isPmnLoad get() = adRequest.pmnAd != null
    val marketplaceAuctionResponse get() = adRequest.marketplaceAuctionResponse
    val internalBannerOptions get() = adRequest.internalBannerOptions
    val isTablet get() = adRequest.screenUtils.isTablet
    val isTestSuiteRequest get() = adRequest.isTestSuiteRequest
    val isHybridSetup get() = adTraits?.first ?: false
    val adRequestId get() = adTraits?.second

    /**
     * A programmatic or exchange ad is fetched anew, never served from the fill cache.
     */
    fun shouldDiscardCache(): Boolean = pmnAd != null || marketplaceAuctionResponse != null

    override fun toString(): String = "FetchOptions{network=$networkName, adType=$adType, instance=$networkInstanceId}"
}
