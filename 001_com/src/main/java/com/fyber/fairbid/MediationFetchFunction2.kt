package com.fyber.fairbid

import com.fyber.fairbid.mediation.MediationManager
import com.fyber.fairbid.mediation.request.MediationRequest

/**
 * Wraps a MediationManager as a plain function, so callers can trigger manager.requestPlacement(request)
 * without holding the manager.
 */
internal class MediationFetchFunction2(private val manager: MediationManager) : (MediationRequest) -> Unit {

    override fun invoke(request: MediationRequest) {
        manager.requestPlacement(request, null)
    }
}
