/*
 * Builds a placeholder marketplace network entry for a placement once its exchange fallback
 * returns, and reports it through the owning request's analytics reporter. The entry's name is the
 * placement name with "-fallback" appended, and its floor is the fallback auction's price. The
 * report is tagged as coming from a mediation callback that carries the given show-failure type.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.display.NetworkModel

class FallbackRequestFunction(
    val owner: PlacementRequest,
    val callback: ShowFailureType
) : (ExchangeFallbackResult) -> Unit {
    override fun invoke(fallbackResult: ExchangeFallbackResult) {
        val adType = owner.placement.adType
        val virtualAdNetworkId = owner.adUnit.id
        val placementName = owner.placement.name

        // A fallback with no auction result gets a floor of 0.0.
        val impressionFloor = fallbackResult.auctionResult()?.let {
            it.price()
        } ?: 0.0

        val virtualPlacement = NetworkModel(
            Network.FYBERMARKETPLACE.canonicalName,
            -1,
            adType,
            3,
            virtualAdNetworkId,
            placementName + "-fallback",
            emptyList(),
            emptyMap(),
            0.0,
            impressionFloor,
            0.0,
            0.0,
            DefaultPlacementConfig.DEFAULT,
            0
        )
        val source = PlacementRequestResult.ResultSource.MediationCallback(callback)
        owner.analyticsReporter.report(
            virtualPlacement,
            owner.adUnit,
            owner.mediationRequest,
            source
        )
    }
}
