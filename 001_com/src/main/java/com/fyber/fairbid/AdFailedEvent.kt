/*
 * An ad event for a failed mediation request, keyed by its ad type and placement id.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.request.MediationRequest

class AdFailedEvent(val mediationRequest: MediationRequest) : AdEvent(
    mediationRequest.adType,
    mediationRequest.getPlacementId()
)
