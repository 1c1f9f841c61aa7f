/*
 * The exchange fallback of a placement: a separate exchange auction whose fill can be shown when
 * the placement's own fill is missing or cannot be shown. It reports its state, the fill's price,
 * the auction outcome (displayAd) and the mediation request it was made for; load turns the fill
 * into a network result, calling actionBeforeLoad with the auction outcome first, and returns
 * null when there is no fill to load.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.request.MediationRequest

interface ExchangeFallback {
    val state: AuctionState

    val price: Double?

    val displayAd: AuctionBaseAd?

    val mediationRequest: MediationRequest?

    fun stop()

    fun load(
        loaderMediationRequest: MediationRequest,
        actionBeforeLoad: Function1<AuctionBaseAd, Unit>
    ): NetworkResult?

    fun setListener(listener: FallbackRequest)
}
