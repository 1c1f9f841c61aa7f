/*
 * Task that, when run, asks the mediation manager for an automatic request only if auto-requesting
 * is enabled for its waterfall item index; it is built on the given background signal and
 * scheduled service through PausableRunnable.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.PausableRunnable
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.MediationManager
import java.util.concurrent.ScheduledExecutorService

internal class AdTypeFetchRunnable(
    scheduledService: ScheduledExecutorService,
    private val autoRequestController: AutoRequestController,
    private val adType: Constants.AdType,
    private val waterfallItemIndex: Int,
    private val mediationManager: MediationManager,
    private val placementRequestResult: PlacementRequestResult,
    backgroundSignal: BackgroundSignal
) : PausableRunnable(backgroundSignal, scheduledService) {

    override fun runTask() {
        if (autoRequestController.isAutoRequestEnabled(waterfallItemIndex)) {
            // The placement result must be a WaterfallRequestContext, otherwise this cast throws
            // ClassCastException.
            mediationManager.requestAutomatic(
                (placementRequestResult as WaterfallRequestContext).mediationRequest
            )
        }
    }
}
