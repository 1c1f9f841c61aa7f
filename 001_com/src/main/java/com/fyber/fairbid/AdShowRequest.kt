/*
 * Carries a show request from a fallback controller to an ad display, taking the ad type and
 * placement id from the controller's waterfall request context.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.request.MediationRequest

/**
 * Ad event for showing the result of a placement request.
 *
 * @property placementShow placement show holding the request result
 * @property adDisplay display the ad is presented on
 */
class AdShowRequest internal constructor(
    internal val placementShow: ShowFallbackController,
    internal val adDisplay: WaitingAdDisplay
) : AdEvent(
    (placementShow.placementRequestResult as WaterfallRequestContext).mediationRequest.adType,
    (placementShow.placementRequestResult as WaterfallRequestContext).mediationRequest.placementId
) {

    /**
     * Recomputed from placementShow on every read rather than stored.
     */
    val mediationRequest: MediationRequest
        get() = (placementShow.placementRequestResult as WaterfallRequestContext).mediationRequest
}
