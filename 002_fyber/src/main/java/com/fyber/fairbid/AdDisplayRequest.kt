/*
 * Bundles a display outcome with its mediation request, optional placement result and placement,
 * taking ad type and placement id from the request.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement

class AdDisplayRequest(
    val displayResult: DisplayResult,
    val mediationRequest: MediationRequest,
    val adDetails: PlacementRequestResult?,
    val placement: Placement
) : AdConfig(
    mediationRequest.adType,
    mediationRequest.placementId,
    0)
