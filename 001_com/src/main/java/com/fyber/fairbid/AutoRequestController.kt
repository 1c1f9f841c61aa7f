/*
 * Decides whether a placement may be re-requested automatically after a failed fetch, and
 * schedules those retries with a growing delay. Three concurrent maps keyed by placement id hold a
 * per-placement enable flag, the backoff state and the current retry task. scheduleAutoRequest
 * fills the backoff and task maps. A fill, a disable or stopRetry removes the task and either
 * resets or drops the backoff. As a pause listener it cancels every retry task on pause and
 * reschedules them from the first backoff interval on resume.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.PauseSignal
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Controls auto request retries on failures, maintaining a per [placementId] mapping
 * of the selected adType with it's corresponding retry configuration
 */
internal class AutoRequestController(
    val globalAutoRequestEnabled: AtomicBoolean,
    private val scheduledExecutor: ScheduledThreadPoolExecutor,
    val placementRetriever: PlacementIdLookup,
    val mediationConfig: MediationConfig
) : PauseListener {

    /**
     * Filled by disableAutoRequest and by the public enable calls. isAutoRequestEnabled reads it
     * only after the forced option and the SDK config both yield nothing, and never for banners;
     * when it holds no entry, the global flag applies.
     */
    val placementEnabled = ConcurrentHashMap<Int, Boolean>()
    /**
     * A backoff is created on the first schedule for a placement and kept between retries, so each
     * call moves the delay further along. It is reset on a fill and removed on a disable.
     */
    private val backoffByPlacement = ConcurrentHashMap<Int, Backoff>()
    private val retryTasksByPlacement = ConcurrentHashMap<Int, RetryTask>()

    /**
     * Stores false for the placement and tears down its pending retry, along with its backoff.
     */
    fun disableAutoRequest(placementId: Int) {
        Logger.debug("AutoRequestController - Disabling auto-request for $placementId...")
        placementEnabled[placementId] = false
        Logger.debug("AutoRequestController - onAutoRequestDisabled for $placementId")
        // filter builds a separate map first, so removing entries inside forEach does not touch
        // the map being iterated. A task that is already cancelled, as after a pause, is removed
        // as well, together with its backoff.
        retryTasksByPlacement.filter { (id, _) ->
            id == placementId
        }.forEach { (id, task) ->
            task.cancelTask()
            retryTasksByPlacement.remove(id)
            backoffByPlacement.remove(id)
        }
    }

    /**
     * Schedules the auto request to happen, if enabled for the [mediationRequest]s placementId
     * @param autoRequest the call to actually re-make the auto request to the mediation fetch method
     * @param mediationRequest the request to be fetched
     * @param overrideConfigSetting should ignore the current auto-request setting for the placement?
     * @return Whether the auto request was scheduled or not
     */
    fun scheduleAutoRequest(autoRequest: AutoRequest, mediationRequest: MediationRequest, overrideConfigSetting: Boolean): Boolean {
        val placementId = mediationRequest.placementId
        // overrideConfigSetting lets a caller schedule even when the placement's setting says no.
        if (!isAutoRequestEnabled(placementId) && !overrideConfigSetting) {
            return false
        }
        // Only the first schedule for a placement builds a backoff from its ad type's config.
        // Later calls reuse it, so the delay keeps advancing.
        val backoff = backoffByPlacement[placementId]
            ?: newBackoff(mediationRequest.adType).also { backoffByPlacement[placementId] = it }

        // only one auto refresh task for request retries by placement at a time
        val newTask = RetryTask(mediationRequest, overrideConfigSetting, autoRequest, scheduledExecutor).also { retryTasksByPlacement.put(placementId, it)?.cancelTask() }
        // Each call replaces the stored task for the placement. The delay is read before
        // increment, so the first retry waits the first interval and every later call waits one
        // step further along the array.
        val delay = backoff.currentDelayMillis()
        // a task is scheduled only once
        if (newTask.future == null) {
            newTask.future = scheduledExecutor.schedule(newTask.retryRunnable, delay, TimeUnit.MILLISECONDS)
        }
        backoff.increment()
        return true
    }

    /**
     * Stops the running retry mechanism from the placement id matching with this instance
     */
    fun stopRetry(placementId: Int) {
        // The entry is removed even when its task is already cancelled, as after a pause, so a
        // resume does not schedule it again. remove returns the task, which is then cancelled.
        val retryTask: RetryTask? = retryTasksByPlacement.remove(placementId)

        if (retryTask != null) {
            Logger.debug("AutoRequestController - Stopping retry mechanism for $placementId")
            retryTask.cancelTask()
        }
    }

    /**
     * Remove and cancel an active retry task
     */
    fun onAutoRequestFilled(placementId: Int) {
        Logger.debug("AutoRequestController - onAutoRequestEndedWithAFill for $placementId")
        // The task is removed and then cancelled. Resetting the backoff, rather than dropping it,
        // makes the next failure start again from the first interval.
        val retryTask = retryTasksByPlacement.remove(placementId)
        retryTask?.cancelTask()
        backoffByPlacement[placementId]?.reset()
    }

    override fun onPause(pauseSignal: PauseSignal) {
        // Tasks are cancelled but kept in the map, with their backoff, so that resume can find
        // them again.
        retryTasksByPlacement.forEach { (placementId, task) ->
            Logger.debug("AutoRequestController - Pausing auto-request for placement $placementId")
            task.cancelTask()
        }
    }

    override fun onResume(pauseSignal: PauseSignal) {
        // A task is resumed if its placement still has auto-request enabled or if it was
        // cancelled, as pause does. Its backoff is reset, so the resumed retry waits the first
        // interval instead of the grown one.
        retryTasksByPlacement.filter { (placementId, task) ->
            isAutoRequestEnabled(placementId) || task.isCancelled
        }.forEach { (placementId, task) ->
            Logger.debug("AutoRequestController - Resuming retry mechanism for placement $placementId, reset to initial values and retry")
            val backoff = backoffByPlacement[placementId]
                ?: newBackoff(task.mediationRequest.adType).also { backoffByPlacement[placementId] = it }
            backoff.reset()
            val delay = backoff.currentDelayMillis()
            // a task is scheduled only once
            if (task.future == null) {
                // Uses the executor stored in the task rather than the controller's own.
                task.future = task.executorService.schedule(task.retryRunnable, delay, TimeUnit.MILLISECONDS)
            }
        }
    }

    /**
     * The forced option on the placement's default ad unit wins when it is non-null. Otherwise the
     * ad type's "auto_request" value from the loaded SDK config applies. Failing both, banners are
     * always enabled and other types use the per-placement flag, then the global flag. Example: an
     * interstitial with no forced option, no config value and no disableAutoRequest call returns
     * globalAutoRequestEnabled.
     */
    fun isAutoRequestEnabled(placementId: Int): Boolean {
        val placement = placementRetriever(placementId) as Placement
        val defaultAdUnit = placement.defaultAdUnit
        val forceAutoRequest = defaultAdUnit.autoRequestOptions.forceAutoRequest
        var isEnabled = forceAutoRequest
        if (isEnabled == null) {
            val adType = placement.adType
            // When sdkConfigNullable is null, this step yields null and the lookup falls through
            // to the banner and flag checks.
            isEnabled = mediationConfig.sdkConfigNullable?.let { sdkConfig ->
                sdkConfig.adTypeConfig(adType)
            }?.get("auto_request", null)
            if (isEnabled == null) {
                if (adType == Constants.AdType.BANNER) {
                    return true
                }
                return placementEnabled[placementId]
                        ?: globalAutoRequestEnabled.get()
            }
        }
        return isEnabled
    }

    /**
     * Takes the ad type's "auto_request_backoff" array from the SDK configuration. It falls back
     * to BackoffDefaults.INTERVALS when the key is absent or the type is not one of the four
     * listed. The values go to ArrayBackoff with TimeUnit.SECONDS as the unit.
     */
    private fun newBackoff(adType: Constants.AdType): Backoff {
        val sdkConfig = mediationConfig.sdkConfiguration
        val millisInSeconds = TimeUnit.SECONDS
        val automaticRequestBackoffArray = when(adType) {
            Constants.AdType.INTERSTITIAL -> sdkConfig.interstitialConfig()["auto_request_backoff", BackoffDefaults.INTERVALS]
            Constants.AdType.REWARDED -> sdkConfig.rewardedConfig()["auto_request_backoff", BackoffDefaults.INTERVALS]
            Constants.AdType.BANNER -> sdkConfig.bannerConfig()["auto_request_backoff", BackoffDefaults.INTERVALS]
            Constants.AdType.MREC -> sdkConfig.mrecConfig()["auto_request_backoff", BackoffDefaults.INTERVALS]
            else -> BackoffDefaults.INTERVALS
        }
        return ArrayBackoff(automaticRequestBackoffArray, millisInSeconds)
    }
}
