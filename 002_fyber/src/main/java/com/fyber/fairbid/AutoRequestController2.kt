/*
 * Tracks full-screen placement shows that are on screen and, after an activity change, forces them
 * closed when the current activity is not one their network adapter declares. onEvent hooks each
 * non-banner show that has auto-request enabled. Once its display future resolves true,
 * registerEvent adds it to activeEvents, and its close future later removes it. onActivityChanged
 * sets the paused flag, and onResume clears that flag and sets every active ad's close future to
 * true. All listeners run on the scheduled executor, and activeEvents is always replaced by a new
 * list rather than mutated.
 */
package com.fyber.fairbid

import android.app.Activity
import com.fyber.fairbid.common.concurrency.PauseSignal
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean

class AutoRequestController2(
    private val autoRequestController: AutoRequestController,
    scheduledExecutor: ScheduledThreadPoolExecutor
) : EventStream.EventListener<AdConfig2>,
    PauseSignal.PauseListener, ActivityProvider.ActivityChangeListener {

    private val scheduledExecutor: ScheduledExecutorService = scheduledExecutor

    /**
     * Holds shows that reported a successful display and have not yet closed. Because `+` and `-`
     * build new lists, a loop in onResume walks a snapshot even while close listeners reassign the
     * field.
     */
    private var activeEvents: List<PlacementShowRequest> = emptyList()

    private val paused = AtomicBoolean(false)
    /**
     * Compared with activity.toString(), so a change counts as a new activity whenever that string
     * differs, not only when the class differs.
     */
    private var lastActivityName: String? = null

    override fun onEvent(event: AdConfig2) {
        // Banners and placements without auto-request are ignored, and no listener is attached for
        // them.
        if (event is PlacementShowRequest &&
            event.adType != Constants.AdType.BANNER &&
            autoRequestController.isAutoRequestEnabled(
                event.placementShow.mediationRequest.placementId
            )
        ) {
            val displayResultListener = object : SettableFuture.Listener<Boolean> {
                override fun onResolution(result: Boolean?, error: Throwable?) {
                    registerEvent(event, result, error)
                }
            }
            event.adDisplay.adDisplayedListener
                .addListener(displayResultListener, scheduledExecutor)
        }
    }

    private fun registerEvent(event: AdConfig2, result: Boolean?, error: Throwable?) {
        // A false or null result, or an error, leaves the show untracked, so it can never be
        // force-closed by onResume.
        if (result == true) {
            // The cast holds because onEvent only attaches this path to PlacementShowRequest
            // events.
            val placementShowRequest = event as PlacementShowRequest

            activeEvents = activeEvents + placementShowRequest

            val closeListener = object : SettableFuture.Listener<Boolean> {
                override fun onResolution(result: Boolean?, error: Throwable?) {
                    // List minus removes only the first equal element, so a request added twice
                    // stays tracked once after one close.
                    activeEvents = activeEvents - placementShowRequest
                }
            }
            placementShowRequest.adDisplay.closeListener
                .addListener(closeListener, scheduledExecutor)
        }
    }

    /**
     * Pausing is not driven by this signal. Only onActivityChanged sets the flag.
     */
    override fun onPause(pauseSignal: PauseSignal) {
    }

    override fun onResume(pauseSignal: PauseSignal) {
        // compareAndSet lets exactly one resume act on a given pause. Later resumes do nothing
        // until an activity change sets the flag again.
        if (paused.compareAndSet(true, false)) {
            for (placementShowRequest in activeEvents) {
                val adDisplay = placementShowRequest.adDisplay ?: continue

                val mediationRequest = placementShowRequest.mediationRequest
                Logger.debug(
                    String.format(
                        "Autorequest for placement - %s and ad type - %s seems to be stopped. " +
                                "Let's `reboot` it...",
                        mediationRequest.placementId,
                        mediationRequest.adType
                    )
                )

                // Completing the close future triggers the listener added in registerEvent, which
                // removes this show from activeEvents on the executor. The loop still finishes
                // over the old list.
                adDisplay.closeListener.set(true)
            }
        }
    }

    override fun onActivityChanged(activityProvider: ContextReference, activity: Activity?) {
        // A null activity leaves both the paused flag and lastActivityName unchanged.
        if (activity == null) {
            return
        }

        val exactActivityName = activity.toString()
        val wasSameActivity = exactActivityName == lastActivityName
        lastActivityName = exactActivityName

        if (!wasSameActivity) {
            val className = activity.localClassName
            // Example: the new activity is "MainActivity" and the only active ad's adapter lists
            // "AdActivity". No match is found, so paused becomes true, and the next resume closes
            // that ad.
            val canStopAutoRequest = activeEvents.none {
                it.placementShow.networkResult?.networkAdapter?.activities?.contains(className) == true
            }

            paused.set(canStopAutoRequest)
        } else {
            // Reporting the same activity again clears any pending pause.
            paused.set(false)
        }
    }
}
