/*
 * Retries mediation by passing the manager's current retry request to its retry handler, both
 * obtained through MediationManager's static accessors.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.MediationManager

class MediationRetryAction(
    private val manager: MediationManager
) : () -> Unit {
    override fun invoke() {
        MediationManager.getRetryHandler(manager).retry(MediationManager.getRetryRequest(manager))
    }
}
