/*
 * Exposes a mediation request as an ad config keyed by ad type and placement id.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.request.MediationRequest

class MediationRequestInfo(
    val mediationRequest: MediationRequest
) : AdConfig2(mediationRequest.adType, mediationRequest.placementId)
