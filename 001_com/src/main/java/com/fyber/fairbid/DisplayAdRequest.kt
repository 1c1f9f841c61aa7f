/*
 * Event pairing a mediation request with its display result, placement and optional response
 * handler, keyed by the request's ad type and placement id.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement

internal class DisplayAdRequest(
    val mediationRequest: MediationRequest,
    val displayResult: DisplayResult,
    val placement: Placement,
    val responseHandler: PlacementRequestResult?
) : AdEvent(mediationRequest.adType, mediationRequest.placementId)
