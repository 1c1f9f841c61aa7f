/*
 * Tracks which network ads are on screen and what stage the current full-screen placement is in,
 * driven by ad events. Each AdShowRequest attaches listeners to that show's AdDisplay. Activity
 * start or a successful display adds the controller's current network model to adsOnScreen and
 * runs any queued callbacks. A failed display, a close or a destroyed banner removes it. For
 * full-screen ad types, one shared OnScreenState moves from SHOW_ATTEMPT to WAITING_CLOSE to
 * NOT_ON_SCREEN, and Int.MIN_VALUE in its placementId means no placement is tracked. Listeners run
 * on the given executor, so state changes arrive asynchronously after the events that cause them.
 */
package com.fyber.fairbid.common.lifecycle

import com.fyber.fairbid.AdClosedEvent
import com.fyber.fairbid.AdEvent
import com.fyber.fairbid.AdExpiredEvent
import com.fyber.fairbid.AdFailedEvent
import com.fyber.fairbid.AdPausedEvent
import com.fyber.fairbid.AdShowRequest
import com.fyber.fairbid.DisplayAdRequest
import com.fyber.fairbid.OnScreenState
import com.fyber.fairbid.OnScreenStatus
import com.fyber.fairbid.ShowFallbackController
import com.fyber.fairbid.TimeoutWithUnitException
import com.fyber.fairbid.WaterfallRequestContext
import com.fyber.fairbid.EventStreamUtils
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.display.NetworkModel
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ScheduledExecutorService

/**
 * Every display, close and stream listener this tracker registers runs on executorService.
 */
class OnScreenAdTracker(
    val executorService: ScheduledExecutorService
) : EventStream.EventListener<AdEvent> {

    /**
     * Set of networks currently having their ads on screen
     * Insert to the set after onActivityStart or a successful adDisplayed event
     * Remove from the set after onCloseEvent
     * Remove from the set after a 'wasBannerDestroyed' DisplayResult event
     */
    private val adsOnScreen = CopyOnWriteArraySet<NetworkModel>()

    /**
     * A single placement id and status shared by all shows, so a newer full-screen show overwrites
     * an older one. Resets use compareAndSet so that a stale placement's end event cannot clear a
     * newer placement's state.
     */
    private val onScreenState: OnScreenState = OnScreenState()

    /**
     * Callbacks waiting for the next ad to reach the screen; each is run once and the list is then
     * emptied.
     */
    private var pendingCallbacks: List<() -> Unit> = emptyList()

    fun registerForEvents(
        placementShow: ShowFallbackController,
        adDisplay: AdDisplay
    ) {
        // Called once per show request, so each show gets its own listeners bound to its own
        // controller and display.
        observeDisplay(placementShow, adDisplay)

        observeClose(placementShow, adDisplay)
    }

    fun isInstanceOnScreen(
        instanceId: String,
        adType: Constants.AdType,
        networkCanonicalName: String
    ): Boolean {
        // All three of instance id, ad type and network name must match; the same instance id
        // under another network or type does not count.
        val networkOnScreen =
            adsOnScreen.any { it.instanceId == instanceId && it.adType == adType && networkCanonicalName == it.name }
        Logger.debug(
            "OnScreenAdTracker - isInstanceOnScreen? (instanceId: $instanceId, adType $adType) from networkToTrack: $networkCanonicalName -> $networkOnScreen"
        )
        return networkOnScreen
    }

    /**
     * Example: after a full-screen show request for placement 42 this gives 42 paired with the
     * SHOW_ATTEMPT status name, and after the matching close it gives null.
     */
    fun onScreenFullscreenPlacementId(): Pair<Int, String>? {
        val placementId = onScreenState.placementId.get()
        return if (placementId == Int.MIN_VALUE) {
            null
        } else {
            Pair(placementId, onScreenState.status.statusName)
        }
    }

    fun runOnAdOnScreen(onAdOnScreen: () -> Unit) {
        Logger.debug("OnScreenAdTracker - registering onAdOnScreen callback")
        // With any ad already on screen the callback runs at once on the caller's thread;
        // otherwise it waits for the next activityStarted or successful adDisplayed event.
        val runNow = synchronized(this) { adsOnScreen.isNotEmpty().also { if (!it) pendingCallbacks += onAdOnScreen } }
        if (runNow) {
            onAdOnScreen()
        }
    }

    override fun onEvent(event: AdEvent) {
        // Close, failure, expiry and pause are ignored here; their effects come through the
        // AdDisplay listeners attached at show time.
        when (event) {
            is AdClosedEvent,
            is AdFailedEvent,
            is AdExpiredEvent,
            is AdPausedEvent -> {
                // noop
            }

            is DisplayAdRequest -> {
                // When the request's handler carries a network result, that network is taken off
                // the on-screen set as the new display request starts.
                val responseHandler = event.responseHandler
                (responseHandler as WaterfallRequestContext?)?.networkResult?.let { networkResult ->
                    adsOnScreen.remove(networkResult.networkModel)
                }

                if (event.adType.isFullScreenAd) {
                    onScreenState.run {
                        // Resets only if the tracked placement is this request's; a request for
                        // placement 7 while 42 is tracked leaves 42 and its status untouched.
                        if (placementId.compareAndSet(event.placementId, Int.MIN_VALUE)) {
                            status = OnScreenStatus.NOT_ON_SCREEN
                        }
                    }
                }
            }

            is AdShowRequest -> {
                // Listeners are attached first, so display and close callbacks for this show reach
                // the tracker.
                registerForEvents(event.placementShow, event.adDisplay)

                if (event.adType.isFullScreenAd) {
                    onScreenState.run {
                        // Overwrites any previously tracked placement without checking it.
                        placementId.set(event.placementId)
                        status = OnScreenStatus.SHOW_ATTEMPT
                    }
                }
            }
        }
    }

    private fun observeDisplay(
        placementShow: ShowFallbackController,
        adDisplay: AdDisplay
    ) {
        adDisplay
            .activityStarted
            .addListener({ event: String?, error: Throwable? ->
                val networkToTrack = placementShow.currentNetworkModel

                if (networkToTrack != null) {
                    val networkName = networkToTrack.name
                    Logger.debug(
                        "OnScreenAdTracker - activityStarted for ($networkName). " +
                                "Current ads on screen: ${adsOnScreen.map { it.instanceId }}"
                    )
                    adsOnScreen.add(networkToTrack)
                    Logger.debug("OnScreenAdTracker - ads on screen for ($networkName) after activityStarted: ${adsOnScreen.map { it.instanceId }}")
                    Logger.debug("OnScreenAdTracker - running runOnAdOnScreenCallbacks callbacks for network $networkName")
                    // Runs a snapshot of the queued callbacks and then clears the queue so none
                    // runs twice.
                    synchronized(this@OnScreenAdTracker) { pendingCallbacks.also { pendingCallbacks = emptyList() } }.forEach { it() }
                }

                if (placementShow.adType.isFullScreenAd) {
                    onScreenState.run {
                        this.placementId.set(placementShow.placementId)
                        status = OnScreenStatus.WAITING_CLOSE
                    }
                }
            }, executorService)

        adDisplay
            .adDisplayedListener
            .addListener({ event: Boolean?, error: Throwable? ->
                val networkToTrack = placementShow.currentNetworkModel

                if (networkToTrack != null) {
                    val networkName = networkToTrack.name
                    Logger.debug(
                        "OnScreenAdTracker - adDisplayed event received for ($networkName) " +
                                "with status $event. Current ads on screen: ${adsOnScreen.map { it.instanceId }}"
                    )
                    Logger.debug("OnScreenAdTracker - networkToTrack before event: ($networkName)")
                    // A null event takes the else branch and removes the network, like false.
                    if (event == true) {
                        Logger.debug("OnScreenAdTracker - adding ${networkToTrack.instanceId} to ads on screen")
                        adsOnScreen.add(networkToTrack)
                        Logger.debug("OnScreenAdTracker - running runOnAdOnScreenCallbacks callbacks for network $networkName")
                        synchronized(this@OnScreenAdTracker) { pendingCallbacks.also { pendingCallbacks = emptyList() } }.forEach { it() }
                    } else {
                        Logger.debug("OnScreenAdTracker - removing ${networkToTrack.instanceId} from ads on screen")
                        adsOnScreen.remove(networkToTrack)
                    }
                    Logger.debug("OnScreenAdTracker - networkToTrack after event: ($networkName)")
                    Logger.debug("OnScreenAdTracker - ads on screen for ($networkName) after adDisplayedListener event with value $event: ${adsOnScreen.map { it.instanceId }}")
                }

                // Only a failed full-screen display resets the state; success is left to
                // activityStarted or the display stream to mark WAITING_CLOSE.
                if (placementShow.adType.isFullScreenAd && event == false) {
                    onScreenState.run {
                        if (placementId.compareAndSet(placementShow.placementId, Int.MIN_VALUE)) {
                            status = OnScreenStatus.NOT_ON_SCREEN
                        }
                    }
                }
            }, executorService)

        if (placementShow.adType.isFullScreenAd) {
            EventStreamUtils.listen(adDisplay.displayEventStream, executorService) { displayResult ->
                if (adDisplay.displayEventStream.eventsCount == 1) {
                    if (displayResult.isSuccess) {
                        onScreenState.run {
                            placementId.set(placementShow.placementId)
                            status = OnScreenStatus.WAITING_CLOSE
                        }
                    } else if (displayResult.error?.errorType == DisplayResult.ErrorType.TIMEOUT) {
                        onScreenState.run {
                            if (placementId.compareAndSet(placementShow.placementId, Int.MIN_VALUE)) {
                                status = OnScreenStatus.NOT_ON_SCREEN
                            }
                        }
                    }
                }
            }
        }
    }

    private fun observeClose(
        placementShow: ShowFallbackController,
        adDisplay: AdDisplay
    ) {
        adDisplay
            .closeListener
            .addListener({ event: Boolean?, error: Throwable? ->
                val networkToTrack = placementShow.currentNetworkModel

                if (networkToTrack != null) {
                    adsOnScreen.remove(networkToTrack)

                    // A timeout is found either as the error itself or as its direct cause and is
                    // used only for the log line, giving text such as "[timeout of 30 SECONDS] ".
                    val timeoutException =
                        error as? TimeoutWithUnitException ?: error?.cause as? TimeoutWithUnitException
                    val timeoutMessage: String = timeoutException?.let {
                        "[timeout of ${it.timeout} ${it.unit.name}] "
                    } ?: ""

                    val networkName = networkToTrack.name
                    Logger.debug(
                        "OnScreenAdTracker - close event $timeoutMessage" +
                                "received for ($networkName). " +
                                "Current ads on screen: ${adsOnScreen.map { it.instanceId }}. " +
                                "Removing ${networkToTrack.instanceId}"
                    )
                    adsOnScreen.remove(networkToTrack)
                    Logger.debug("OnScreenAdTracker - ads on screen for ($networkName) after close event: ${adsOnScreen.map { it.instanceId }}")
                }

                // Runs even when no network is tracked, so a closed full-screen placement is
                // cleared whenever it is still the tracked one.
                if (placementShow.adType.isFullScreenAd) {
                    onScreenState.run {
                        if (placementId.compareAndSet(placementShow.placementId, Int.MIN_VALUE)) {
                            status = OnScreenStatus.NOT_ON_SCREEN
                        }
                    }
                }
            }, executorService)

        // Subscribing to the displayEventStream in order to track if banner is destroyed
        EventStreamUtils.listen(adDisplay.displayEventStream, executorService) { displayResult ->
            if (displayResult.isBannerResult()) {
                // Only banner results reach this point, for any ad type; a destroyed banner
                // removes its network, while other banner results are only logged.
                val networkToTrack = placementShow.currentNetworkModel
                if (networkToTrack != null) {
                    val networkName = networkToTrack.name

                    Logger.debug("OnScreenAdTracker - event $displayResult from display event stream received for ($networkName). " +
                            "Processing only if it's 'wasBannerDestroyed' -? ${displayResult.wasBannerDestroyed}")
                    if (displayResult.wasBannerDestroyed) {
                        adsOnScreen.remove(networkToTrack)
                        Logger.debug("OnScreenAdTracker - ads on screen for ($networkName) after 'wasBannerDestroyed'' event: ${adsOnScreen.map { it.instanceId }}")
                    }
                    Logger.debug("OnScreenAdTracker - networkToTrack after event: ($networkName)")
                }
            }
        }
    }

    companion object
}
