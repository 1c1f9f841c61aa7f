/*
 * Repeats a placement's stored mediation request when its task runs, but only if the
 * AutoRequestController reports auto-request enabled for that placement id. The executor and pause
 * signal go to the PausableRunnable base; adType is kept but unused here.
 */
package com.fyber.fairbid.mediation

import com.fyber.fairbid.AutoRequestController
import com.fyber.fairbid.AutoRequestPauseSignal
import com.fyber.fairbid.PlacementRequestResult
import com.fyber.fairbid.common.concurrency.PausableRunnable
import com.fyber.fairbid.internal.Constants
import java.util.concurrent.ScheduledExecutorService

class AutoRequestRunnable(
    executor: ScheduledExecutorService,
    val autoRequestController: AutoRequestController,
    val adType: Constants.AdType,
    val placementId: Int,
    val mediationManager: MediationManager,
    val placementRequestResult: PlacementRequestResult,
    autoRequestSignal: AutoRequestPauseSignal): PausableRunnable(autoRequestSignal, executor) {
    override fun runTask() {
        // Checked when the task runs, not when it is built, so a setting change made after
        // scheduling still applies.
        val shouldPerformRequest = autoRequestController.isAutoRequestEnabled(placementId)
        if (shouldPerformRequest) {
            mediationManager.executeRequest(placementRequestResult.mediationRequest)
        }
    }
}
