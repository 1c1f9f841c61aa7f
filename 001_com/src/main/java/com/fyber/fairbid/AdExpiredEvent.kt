/*
 * A placement request has started fetching: future completes with the request's result (the
 * waterfall and auction outcome) or fails.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.mediation.request.MediationRequest

class AdExpiredEvent(
    val mediationRequest: MediationRequest,
    val future: SettableFuture<PlacementRequestResult>
) : AdEvent(mediationRequest.adType, mediationRequest.placementId)
