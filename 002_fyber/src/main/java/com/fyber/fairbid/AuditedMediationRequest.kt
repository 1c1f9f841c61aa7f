package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.mediation.request.MediationRequest

/**
 * Holds the future for the audit result of a [MediationRequest].
 *
 * @param request the original [MediationRequest]
 * @param auditResultFuture a [SettableFuture] for the [PlacementRequestResult] of the audit
 */
class AuditedMediationRequest(
    request: MediationRequest,
    val auditResultFuture: SettableFuture<PlacementRequestResult>
) : AdConfig2(request.adType, request.placementId)
