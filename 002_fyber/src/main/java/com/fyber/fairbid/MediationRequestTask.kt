package com.fyber.fairbid

import com.fyber.fairbid.mediation.request.MediationRequest

/**
 * Hands the request to the owner's mediation manager.
 */
internal class MediationRequestTask(
        private val owner: DisplayManager,
        private val request: MediationRequest
        ): () -> Unit {
    /**
     * The manager is read when the task runs, not when it is created.
     */
    override fun invoke() {
        owner.mediationManager.handle(request)
    }
}
