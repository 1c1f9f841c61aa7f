/*
 * Schedules automatic re-requests of ads per placement and decides whether a placement may be
 * auto-requested at all. Each placement has at most one AutoRequestRetry in retryTasks, which
 * drives an AutoRequestTask on the shared executor. retryRequest starts it, stopRetry and
 * disableAutoRequest halt it, and onPause and onResume stop every retry, then restart the eligible
 * ones with a fresh interval schedule. Retries marked fallbackFill bypass the enabled check and
 * are not halted by stopRetry.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.PausableRunnable
import com.fyber.fairbid.common.concurrency.PauseSignal
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.PlacementForIdFunction
import com.fyber.fairbid.mediation.RetryRequestLambda
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class AutoRequestController(
    private val globalAutoRequestEnabled: AtomicBoolean,
    scheduledExecutorService: ScheduledThreadPoolExecutor,
    activityProvider: ContextReference,
    placementRetriever: PlacementForIdFunction
) : AutoRequestHandler {

    private val scheduledExecutor: ScheduledExecutorService = scheduledExecutorService
    private val activityProvider: ActivityProvider = activityProvider
    private val placementRetriever: (Int) -> Placement = placementRetriever

    /**
     * Per-placement overrides written by disableAutoRequest; a missing entry defers to the global
     * flag.
     */
    private val enabledPlacements = ConcurrentHashMap<Int, Boolean>()
    /**
     * retryRequest, stopRetry and onResume act only on placements that already have an entry here.
     */
    private val retryTasks = ConcurrentHashMap<Int, AutoRequestRetry>()

    fun disableAutoRequest(placementId: Int) {
        Logger.debug("AutoRequestController - Disabling auto-request for $placementId...")
        enabledPlacements[placementId] = false
        // Passes false for removeTask, so the retry entry stays and can be restarted later.
        stopRetry(placementId, false)
    }

    override fun retryRequest(adType: Constants.AdType, placementId: Int, isFallbackFill: Boolean) {
        if (!isAutoRequestEnabled(placementId) && !isFallbackFill) {
            val logMessage =
                "AutoRequestController - The placement $adType - $placementId is disabled for requesting"
            Logger.debug(logMessage)
            return
        }
        // The fallback flag is recorded before the checks, so a later stopRetry sees it.
        retryTasks[placementId]?.run {
            task.fallbackFill = isFallbackFill

            // A stopped retry starts over from the beginning of its interval schedule rather than
            // where it left off.
            if (stopped) {
                stopped = false
                retrySchedule.reset()
            }

            // A future with more than 50 ms of delay left counts as scheduled; otherwise it counts
            // as running while not done. For example, 2000 ms left means no restart, and 20 ms
            // left on an unfinished future also means no restart. Only a done or absent future
            // leads to restart.
            val isScheduled =
                !stopped && taskFuture?.let { it.getDelay(TimeUnit.MILLISECONDS) > 50 } == true
            val isRunning = !stopped && !isScheduled && taskFuture?.isDone == false

            if (!isScheduled && !isRunning) {
                Logger.debug("AutoRequestController - Retrying request for $adType - $placementId...")
                restart()
            }
        }
    }

    override fun stopRetry(placementId: Int, removeTask: Boolean) {
        var stopped = false
        retryTasks[placementId]?.let {
            // Fallback-fill retries are left running and, because stopped stays false, are never
            // removed either.
            if (!it.task.fallbackFill) {
                it.stopped = true
                it.taskFuture?.cancel(false)
                stopped = true

                Logger.debug("AutoRequestController - Stopping retry mechanism for $placementId")
            }
        }

        if (stopped && removeTask) {
            retryTasks.remove(placementId)
        }
    }

    override fun onPause(pauseSignal: PauseSignal) {
        // Pausing stops every retry, fallback fill included, but keeps the entries so onResume can
        // restart them.
        for ((placementId, retry) in retryTasks) {
            Logger.debug("AutoRequestController - Resetting retry interval for placement $placementId")
            retry.stopped = true
            retry.taskFuture?.cancel(false)
        }
    }

    override fun onResume(pauseSignal: PauseSignal) {
        for ((placementId, retry) in retryTasks) {
            Logger.debug("AutoRequestController - Resuming retry mechanism for placement $placementId")
            // Only placements still eligible, or those in fallback fill, restart; the others
            // remain stopped.
            if (isAutoRequestEnabled(placementId) || retry.task.fallbackFill) {
                Logger.debug("AutoRequestController - placement $placementId should be auto-requested. Proceeding")
                retry.stopped = false
                retry.retrySchedule.reset()
                retry.restart()
            } else {
                Logger.debug("AutoRequestController - placement $placementId should not be auto-requested")
            }
        }
    }

    fun isAutoRequestEnabled(placementId: Int): Boolean {
        val placement =
            placementRetriever(placementId)

        // The ad unit's autoRequestEnabled setting wins whenever it is non-null, ahead of the
        // banner rule, the per-placement override and the global flag, in that order. So a
        // placement whose setting is true stays enabled even after disableAutoRequest, and a
        // non-banner with no setting and no override follows globalAutoRequestEnabled.
        return placement.defaultAdUnit.settings.autoRequestEnabled ?: if (placement.adType == Constants.AdType.BANNER) {
            // Banners are always auto-requested
            true
        } else {
            enabledPlacements[placementId] ?: globalAutoRequestEnabled.get()
        }
    }

    class AutoRequestRetry(
        task: AutoRequestTask,
        retrySchedule: RefreshScheduler.RetryIntervals,
        scheduledExecutorService: ScheduledExecutorService
    ) : RefreshScheduler(task, retrySchedule, scheduledExecutorService) {
        /**
         * Exposes the task so the controller can read and change its fallbackFill flag.
         */
        val task = task
    }

    class AutoRequestTask(
        mediationRequest: MediationRequest,
        performAutoRequest: RetryRequestLambda,
        pauseSignal: AutoRequestPauseSignal,
        executor: ScheduledExecutorService
    ) : PausableRunnable(pauseSignal, executor) {
        var mediationRequest = mediationRequest

        private val performAutoRequest: (MediationRequest) -> Unit = performAutoRequest

        var fallbackFill = false

        /**
         * Each run hands performAutoRequest a new MediationRequest built from the stored one, so
         * setAutoRequest and setFallbackFillReplacer are applied to that new object and not to
         * mediationRequest itself.
         */
        override fun execute() {
            performAutoRequest(MediationRequest(mediationRequest).apply {
                setAutoRequest()
                if (fallbackFill) {
                    setFallbackFillReplacer()
                }
            })
        }
    }
}
