/*
 * Acts as a callback for an exchange fallback result: it builds a fallback network model for this
 * placement, using the price from the result's fallback info, and passes it to the fallback
 * attempt listener together with the mediation request and callback.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement

/**
 * Loads the exchange fallback fill for the placement once the exchange result is available.
 */
internal class ExchangeFallbackInvoker(
    private val fallbackHandler: UnavailabilityFallbackHandler,
    private val placement: Placement,
    private val fallbackAdapter: FallbackAttemptListener,
    private val mediationRequest: MediationRequest,
    private val callback: MediationResults.ResultSource.MediationCallback,
) : (ExchangeFallbackResult) -> Unit {
    override fun invoke(result: ExchangeFallbackResult) {
        Logger.debug("UnavailabilityFallbackHandler - Loading the exchange fallback fill")
        // When the result carries no extra info, a current-time fallback info is created from the
        // handler's clock, and its price then goes into the model.
        val extra = result.extra ?: FallbackInfo.CurrentTimeFallbackInfo(fallbackHandler.clockHelper.currentTimeMillis)
        val adType: Constants.AdType = placement.adType
        val placementId = placement.name
        val model = NetworkModel(
            Network.FYBERMARKETPLACE.canonicalName, -1, adType, 3, placement.id, placementId,
            emptyList(), emptyMap(), 0.0, extra.price, 0.0, 0.0, ModelOrigin.FALLBACK, 0
        )
        fallbackAdapter.loadFallbackFill(model, mediationRequest, extra, callback)
    }
}
