/*
 * Implements PlacementRequestResult as an immutable snapshot of one placement request: placement,
 * ad unit, mediation request, timings and the optional result of each stage. Ad type and placement
 * id come from the placement, and the ad unit type id comes from the ad unit. Both fill data and
 * the cooldown check derive from lastFillTime.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult

/**
 * Tracks the state of a placement request.
 */
internal class MediationPlacementState(
    override val placement: Placement,
    override val adUnit: AdUnitModel,
    override val mediationRequest: MediationRequest,
    override val startTime: Long,

    /**
     * The timestamp of the last fill.
     * The fill cooldown and the fallback fill data are based on it.
     */
    override val lastFillTime: Long,

    override val waterfallAuditResult: WaterfallAuditResult? = null,
    override val adapterResult: ExchangeFallbackResult? = null,
    override val auctionResult: ExchangeFallback? = null,
    override val networkResult: NetworkResult? = null,
    override val fillResult: PlacementRequestResult.ResultSource? = null,
    override val fallbackResult: PlacementRequestResult.ResultSource? = null
) : PlacementRequestResult {
    override fun getAdType(): Constants.AdType = placement.adType

    override fun getPlacementId(): Int = placement.id

    override fun getAdUnitTypeId(): Int = adUnit.adUnitTypeId

    /**
     * Returns the fill data for the current [fillResult]. When none is available, it falls back to data built from [lastFillTime].
     */
    override fun getFillState(): FallbackInfo = when (fillResult) {
        is PlacementRequestResult.ResultSource.MediationCallback -> auctionResult?.c()?.auctionData
        is PlacementRequestResult.ResultSource.CacheFillResult, is PlacementRequestResult.ResultSource.ClientFillResult ->
            adapterResult?.a()
        is PlacementRequestResult.ResultSource.NetworkFillResult, is PlacementRequestResult.ResultSource.NoFillResult,
        null ->
            null
    } ?: FallbackInfo.CurrentTimeFallbackInfo(lastFillTime)


    /**
     * Computed once, on first use. The configured fill_cooldown_time in seconds (120 when unset)
     * is multiplied by 1000 and added to lastFillTime. For example, lastFillTime 10_000 with the
     * default gives 130_000.
     */
    private val fillCooldownEnd: Long by lazy {
        lastFillTime +
                (adUnit.configuration.get("fill_cooldown_time", 120) as Int) * 1000L
    }

    /**
     * The end is inclusive, so a currentTime equal to fillCooldownEnd still counts as cooling
     * down. currentTime must use the same unit as lastFillTime. The setting is read again here
     * only for the log line.
     */
    override fun isWithinCooldown(currentTime: Long): Boolean {
        val cooldownTime = (adUnit.configuration.get("fill_cooldown_time", 120) as Int).toLong()
        Logger.debug("Cooldown time = $cooldownTime s", cooldownTime)
        return currentTime <= fillCooldownEnd
    }

    /**
     * True only when a network result exists, carries a fetch result, and that fetch succeeded.
     * Any null along the chain yields false.
     */
    override fun hasValidFetch(): Boolean =
            networkResult?.fetchResult?.isSuccess == true
}
