/*
 * An ExchangeFallback that does nothing: it always reports REQUESTING, has no price, ad or
 * request, ignores cancel and listeners, and returns null from load without calling
 * actionBeforeLoad.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.request.MediationRequest

internal class NoOpAdLoader : ExchangeFallback {
    override fun getState(): ExchangeFallback.AdState = ExchangeFallback.AdState.REQUESTING
    override fun getPrice(): Double? = null
    override fun getAdInstance(): MarketplaceAuctionResult? = null
    override fun getRequest(): MediationRequest? = null
    override fun cancel() {}
    override fun load(loaderMediationRequest: MediationRequest, actionBeforeLoad: (ExchangeFallbackResult) -> Unit): NetworkResult? = null
    override fun addListener(listener: ExchangeFallback.AdStateListener) {}
}
