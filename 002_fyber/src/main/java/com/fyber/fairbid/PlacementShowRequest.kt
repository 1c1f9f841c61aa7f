/*
 * Ties a display to a placement show controller, passing the controller's ad type and placement id
 * to AdConfig2 once at construction.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.mediation.request.MediationRequest

class PlacementShowRequest(
    private val placementShow: PlacementShowController,
    val adDisplay: AdDisplay
) : AdConfig2(
    placementShow.placementRequestResult.mediationRequest.adType,
    placementShow.placementRequestResult.mediationRequest.placementId
) {

    /**
     * Read again on every access, unlike the ad type and id fixed in the superclass constructor.
     */
    val mediationRequest: MediationRequest
        get() = placementShow.placementRequestResult.mediationRequest
}
