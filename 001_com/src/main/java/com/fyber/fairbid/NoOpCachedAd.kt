/*
 * Implements ExchangeFallback as an inert placeholder. It always reports REQUESTING with no price,
 * display ad or request. load returns null without calling actionBeforeLoad, and stop and
 * setListener do nothing.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.request.MediationRequest

class NoOpCachedAd : ExchangeFallback {
    override val state: AuctionState
        get() = AuctionState.REQUESTING

    override val price: Double?
        get() = null

    override val displayAd: AuctionBaseAd?
        get() = null

    override val mediationRequest: MediationRequest?
        get() = null

    override fun stop() {
    }

    override fun load(
        loaderMediationRequest: MediationRequest,
        actionBeforeLoad: Function1<AuctionBaseAd, Unit>
    ): NetworkResult? {
        return null
    }

    override fun setListener(listener: FallbackRequest) {
    }
}
