/*
 * Keeps auto-requesting, full-screen ads alive when the app moves between activities. For each
 * non-banner show whose placement has auto-request enabled, it waits for the display result; once
 * the ad is shown it keeps the request in activeRequests until the request's close listener fires.
 * When the foreground activity changes to one that no tracked request's network adapter lists, it
 * marks a reboot as pending. On the next resume it uses that flag once and completes the close
 * listener of every tracked request. Listener callbacks run on scheduledExecutor.
 */
package com.fyber.fairbid

import android.app.Activity
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.common.concurrency.PauseSignal
import com.fyber.fairbid.internal.Logger
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean

internal class AutoRequestMonitor(
    private val autoRequestController: AutoRequestController,
    val scheduledExecutor: ScheduledExecutorService
) : EventStream.EventListener<AdEvent>, PauseListener2, ForegroundActivityListener {

    /**
     * A read-only list that is replaced on every += and -=, so the forEach in onResume walks a
     * snapshot even while untrackRequest replaces the list.
     */
    private var activeRequests = listOf<AdShowRequest>()
    /**
     * Atomic so that onResume can read and clear the flag in one step and reboot at most once for
     * each pending state.
     */
    private val rebootPending = AtomicBoolean(false)
    private var lastActivityName: String? = null

    private fun trackRequest(
        request: AdShowRequest,
        adDisplayed: Boolean?,
        error: Throwable?
    ) {
        // A null or false display result leaves the request untracked, and the error is ignored.
        if (adDisplayed == true) {
            activeRequests += (request)
            // Removal happens when the ad closes or when onResume forces the close listener to
            // true.
            request.adDisplay.closeListener.addListener({ result, closeError ->
                untrackRequest(
                    request,
                    result,
                    closeError
                )
            }, scheduledExecutor)
        }
    }

    private fun untrackRequest(
        request: AdShowRequest,
        adDisplayed: Boolean?,
        error: Throwable?
    ) {
        activeRequests -= (request)
    }

    override fun onEvent(event: AdEvent) {
        // Banners are never tracked.
        if (event is AdShowRequest && event.adType != Constants.AdType.BANNER) {
            val placementName = event.placementId
            if (autoRequestController.isAutoRequestEnabled(placementName)) {
                event.adDisplay.adDisplayedListener.addListener({ result, error ->
                    trackRequest(
                        event,
                        result,
                        error
                    )
                }, scheduledExecutor)
            }
        }
    }

    override fun onForegroundActivityChanged(activityProvider: ActivityProvider, activity: Activity?) {
        if (activity != null) {
            // Activities are compared by toString(); on the first non-null activity
            // lastActivityName is null, so this is true.
            val activityChanged = lastActivityName != activity.toString()
            lastActivityName = activity.toString()
            val currentActivityName = activity.localClassName
            // This overwrites the flag on every change, so returning to the same activity clears
            // it. With no tracked requests, none() is true and any change sets it. A request whose
            // adapter lists no activities counts as not matching.
            rebootPending.set(run {
                activityChanged
                        && activeRequests.none { request ->
                    val activities = request.placementShow.currentResult?.networkAdapter?.getActivities()
                    activities?.contains(currentActivityName)
                        ?: false
                }
            })
        }
    }

    override fun onPause(pauseSignal: PauseSignal) {}

    override fun onResume(pauseSignal: PauseSignal) {
        // The flag is consumed here, so a second resume does nothing until the activity changes
        // again.
        if (rebootPending.compareAndSet(true, false)) {
            activeRequests.forEach { request ->
                request.adDisplay?.run {
                    with(request.mediationRequest) {
                        Logger.debug(
                            "Autorequest for placement - %s and ad type - %s seems to be stopped. Let's `reboot` it...".format(
                                placementId,
                                adType
                            )
                        )
                    }
                    // This completes the close listener as if the ad had closed. That runs
                    // untrackRequest through the listener registered in trackRequest, which drops
                    // the request from activeRequests.
                    closeListener.set(true)
                }
            }
        }
    }
}
