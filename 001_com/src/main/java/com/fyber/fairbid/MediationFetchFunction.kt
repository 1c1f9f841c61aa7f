/*
 * Exposes MediationManager.requestPlacement as a (MediationRequest) -> Unit function, so callers can start
 * fetches without holding the manager.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.MediationManager
import com.fyber.fairbid.mediation.request.MediationRequest

class MediationFetchFunction internal constructor(private val manager: MediationManager) : (MediationRequest) -> Unit {
    override fun invoke(mediationRequest: MediationRequest) {
        manager.requestPlacement(mediationRequest, null)
    }
}
