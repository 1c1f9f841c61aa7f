/*
 * Function value that reruns a mediation request: with a DisplayHandler supplied, the request goes
 * to its handleRequest along with the manager's request context; without one, the manager starts
 * the request itself and reports through the result callback.
 */
package com.fyber.fairbid.mediation

import com.fyber.fairbid.DisplayHandler
import com.fyber.fairbid.RequestStartedCallback
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.request.MediationRequest

class RetryRequestLambda(
    val mediationCallback: DisplayHandler?,
    val mediationManager: MediationManager,
    val resultCallback: RequestStartedCallback<Int, Void>):
    (MediationRequest) -> Unit {
    override fun invoke(retryMediationRequest: MediationRequest) {
        Logger.debug(
            "MediationManager - Running automatic request for " + retryMediationRequest.getAdType() + " - " + retryMediationRequest.placementId)
        if (mediationCallback != null) {
            mediationCallback.handleRequest(MediationManager.getRequestContext(mediationManager), retryMediationRequest)
        } else {
            // Reached only when mediationCallback is null, so startRequest receives null as its
            // display handler here.
            mediationManager.startRequest(
                retryMediationRequest, mediationCallback, resultCallback
            )
        }
    }
}
