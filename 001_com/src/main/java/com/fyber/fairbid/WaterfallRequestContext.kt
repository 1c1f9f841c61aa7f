/*
 * Immutable record of one placement request. It carries the ad unit, the mediation request and any
 * auction, waterfall or network results, and derives the PlacementRequestResult values from them.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult

internal class WaterfallRequestContext(

    override val placement: Placement,
    val adUnit: AdUnit,
    val mediationRequest: MediationRequest,
    val requestStartTime: Long,
    val fallbackValue: Long,

    val auditResult: WaterfallAuditResult? = null,
    val bidResponse: AuctionBaseAd? = null,
    val waterfallResult: ExchangeFallback? = null,
    override val networkResult: NetworkResult? = null,
    val fetchState: FallbackEvent? = null,
    val previousFetchState: FallbackEvent? = null,
) : PlacementRequestResult {

    override val adUnitType: Int
        get() = adUnit.type

    /**
     * Computed once, on first access. For example, 2 from getPrognosedSpotCPMInSeconds and a
     * fallbackValue of 500 give 2 * 1000 + 500 = 2500.
     */
    override val timestampMs by lazy {
        adUnit.getPrognosedSpotCPMInSeconds() * 1000 + fallbackValue
    }

    // Recomputed on every access, falling back to the fixed value when no pricing is available
    override val fallbackPricing
        get() = run {
            // Exchange fallback fills take pricing from the exchange fallback's auction, and
            // request winners and waterfall fallbacks to the exchange take it from the bid
            // response. Waterfall fallbacks or an absent state give none.
            val pricing = when (fetchState) {
                is UnavailableResult -> {
                    waterfallResult?.displayAd?.auctionData
                }
                is FallbackDefaults,
                is WaterfallExchangeFallback -> {
                    bidResponse?.auctionData
                }
                else -> {
                    null
                }
            }

            pricing ?: BidResponse(fallbackValue)
        }

    /**
     * True only when networkResult and its fetchResult both exist and report success; any null
     * gives false.
     */
    override val isFetchSuccessful
        get() = networkResult?.fetchResult?.isSuccess == true
}
