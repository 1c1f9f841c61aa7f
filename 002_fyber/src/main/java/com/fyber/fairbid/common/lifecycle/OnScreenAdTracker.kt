/*
 * Keeps a live set of network models whose ads are on screen, plus the one fullscreen placement
 * being shown, by reacting to show and display events. Each PlacementShowRequest makes
 * registerForEvents attach listeners to that display's futures and display event stream. Those
 * listeners run on the executor and update the set. The placement's fallback model is added when
 * the activity starts or a display succeeds. It is removed when a display fails, the ad closes or
 * a banner is destroyed. Callbacks queued by runOnAdOnScreen while the set is empty are drained
 * and run right after a model is added. The fullscreen placement id uses Int.MIN_VALUE for none,
 * and every clear uses compareAndSet so it only clears the id it was about.
 */
package com.fyber.fairbid.common.lifecycle

import com.fyber.fairbid.AdDisplayRequest
import com.fyber.fairbid.AdTypeRequest
import com.fyber.fairbid.AuditedMediationRequest
import com.fyber.fairbid.AdConfig2
import com.fyber.fairbid.BannerRequest2
import com.fyber.fairbid.DisplayStateMapper
import com.fyber.fairbid.EventStreamUtils
import com.fyber.fairbid.FullscreenPlacementState
import com.fyber.fairbid.FutureUtils
import com.fyber.fairbid.MediationRequestInfo
import com.fyber.fairbid.PlacementShowController
import com.fyber.fairbid.PlacementShowRequest
import com.fyber.fairbid.common.concurrency.ConcurrencyErrors
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.display.NetworkModel
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ScheduledExecutorService
import kotlin.Pair
import kotlin.Unit

class OnScreenAdTracker(
    val executorService: ScheduledExecutorService
) : EventStream.EventListener<AdConfig2> {

    /**
     * Only read and replaced inside synchronized(this). It is swapped for a new list rather than
     * mutated, so a snapshot taken by a drain is not changed by later additions.
     */
    private var pendingCallbacks: List<() -> Unit> = emptyList()

    /**
     * A copy-on-write set lets executor threads add and remove while isInstanceOnScreen and the
     * log lines iterate without a lock. Adding a model already present leaves one entry, as judged
     * by NetworkModel equality.
     */
    private val adsOnScreen = CopyOnWriteArraySet<NetworkModel>()
    /**
     * Its placement id is updated atomically, but its numeric state is a separate plain write
     * after the id change.
     */
    private val fullscreenState = FullscreenPlacementState()

    /**
     * Called from onEvent once per PlacementShowRequest. Delivering the same display twice
     * attaches a second set of listeners.
     */
    fun registerForEvents(
        placementShow: PlacementShowController,
        adDisplay: AdDisplay
    ) {
        registerAdDisplayListeners(placementShow, adDisplay)
        registerCloseListeners(placementShow, adDisplay)
    }

    fun isInstanceOnScreen(
        instanceId: String,
        adType: Constants.AdType,
        networkCanonicalName: String
    ): Boolean = adsOnScreen.any {
        // All three fields must match. The same instance id under another network name or ad type
        // is reported as not on screen.
        it.instanceId == instanceId &&
                it.adType == adType &&
                it.name == networkCanonicalName
    }.also { isOnScreen ->
        Logger.debug(
            "OnScreenAdTracker - isInstanceOnScreen? " +
                    "(instanceId: $instanceId, adType $adType) from " +
                    "networkToTrack: $networkCanonicalName -> $isOnScreen"
        )
    }

    /**
     * Returns the tracked fullscreen placement id together with the name
     * of its state, or null if no fullscreen placement is tracked.
     */
    fun onScreenFullscreenPlacementId(): Pair<Int, String>? {
        // Int.MIN_VALUE means nothing is tracked, so a real placement id with that value would
        // also read as null.
        val placementId = fullscreenState.placementId.get().takeIf {
            it != Int.MIN_VALUE
        }
        return placementId?.let {
            it to DisplayStateMapper.nameOf(fullscreenState.state)
        }
    }

    /**
     * Runs the callback right away if an ad is on screen, otherwise
     * keeps it until an ad is on screen.
     */
    fun runOnAdOnScreen(onAdOnScreen: () -> Unit) {
        Logger.debug("OnScreenAdTracker - registering onAdOnScreen callback")
        // The emptiness check and the enqueue share the lock used by the drains. Adds happen
        // before their drain, so a callback either runs here or is left in the list for the drain
        // that follows the next add.
        val runNow = synchronized(this) {
            if (adsOnScreen.isNotEmpty()) {
                true
            } else {
                pendingCallbacks = pendingCallbacks + onAdOnScreen
                false
            }
        }
        if (runNow) {
            // Runs on the caller's thread, outside the lock.
            onAdOnScreen()
        }
    }

    /**
     * Receives events of type [AdConfig2] and registers
     * listeners if it's one of the expected events, like a new
     * PlacementShowRequest
     */
    override fun onEvent(event: AdConfig2) {
        // AdDisplayRequest starts a new display attempt, so that attempt's model leaves the set
        // and its fullscreen placement is cleared. PlacementShowRequest wires listeners for the
        // coming display.
        when (event) {
            is AdTypeRequest,
            is AuditedMediationRequest,
            is MediationRequestInfo,
            is BannerRequest2 -> {
                // Do nothing
            }
            is AdDisplayRequest -> {
                // If any link in the chain is null, no model is removed.
                event.adDetails?.networkResult?.networkModel?.let {
                    adsOnScreen.remove(it)
                }
                event.takeIf { it.adType.isFullScreenAd() }?.let {
                    // The clear only happens when the tracked id is this request's id. For
                    // example, tracked 7 and request 9 leaves 7 in place.
                    if (fullscreenState.placementId.compareAndSet(it.placementId, Int.MIN_VALUE)) {
                        fullscreenState.state = 1
                    }
                }
            }
            is PlacementShowRequest -> {
                registerForEvents(
                    placementShow = event.placementShow,
                    adDisplay = event.adDisplay
                )
                event.takeIf { it.adType.isFullScreenAd() }?.let {
                    // The id is set unconditionally, replacing any other tracked fullscreen
                    // placement.
                    fullscreenState.placementId.set(it.placementId)
                    fullscreenState.state = 2
                }
            }
        }
    }

    private fun registerAdDisplayListeners(
        placementShow: PlacementShowController,
        adDisplay: AdDisplay
    ) {
        // The throwable is passed through, but onActivityStarted does not read it. The callback
        // fires whether the future completes with a value or an error.
        val activityStartedListener = SettableFuture.Listener<String> { _, throwable ->
            onActivityStarted(placementShow, throwable)
        }
        FutureUtils.addListener(
            adDisplay.activityStarted, "<this>", executorService, "executor",
            activityStartedListener, "listener", activityStartedListener, executorService
        )

        val adDisplayedListener = SettableFuture.Listener<Boolean> { newValue, throwable ->
            onAdDisplayedEvent(placementShow, newValue, throwable)
        }
        FutureUtils.addListener(
            adDisplay.adDisplayedListener, "<this>", executorService, "executor",
            adDisplayedListener, "listener", adDisplayedListener, executorService
        )

        // This listener is only added for fullscreen ad types. Banner handling for the same stream
        // is added in registerCloseListeners.
        placementShow.takeIf { it.placementRequestResult.adType.isFullScreenAd() }?.let {
            EventStreamUtils.subscribe(
                adDisplay.displayEventStream,
                executorService,
                object : EventStream.EventListener<DisplayResult> {
                    override fun onEvent(data: DisplayResult) {
                        // The listener only acts while the stream's eventsCount reads 1. Later
                        // events on the stream leave the fullscreen state alone.
                        if (adDisplay.displayEventStream.eventsCount == 1) {
                            if (data.isSuccess()) {
                                fullscreenState.placementId.set(placementShow.placementRequestResult.placementId)
                                fullscreenState.state = 3
                            } else if (data.getError()?.errorType == DisplayResult.ErrorType.TIMEOUT) {
                                if (fullscreenState.placementId.compareAndSet(
                                        placementShow.placementRequestResult.placementId,
                                        Int.MIN_VALUE
                                    )
                                ) {
                                    fullscreenState.state = 1
                                }
                            }
                        }
                    }
                })
        }
    }

    private fun registerCloseListeners(
        placementShow: PlacementShowController,
        adDisplay: AdDisplay
    ) {
        val closeListener = SettableFuture.Listener<Boolean> { newValue, throwable ->
            onCloseEvent(placementShow, newValue, throwable)
        }
        FutureUtils.addListener(
            adDisplay.closeListener, "<this>", executorService, "executor",
            closeListener, "listener", closeListener, executorService
        )

        // Subscribed for every ad type. onBannerDisplayResult drops results that are not banner
        // results.
        EventStreamUtils.subscribe(
            adDisplay.displayEventStream,
            executorService,
            { onBannerDisplayResult(placementShow, it) }
        )
    }

    private fun onActivityStarted(
        placementShow: PlacementShowController,
        throwable: Throwable?
    ) {
        // Without a fallback model, nothing is added and no callbacks drain, but the fullscreen
        // state below is still updated.
        val networkModel = placementShow.fallbackNetworkModel
        if (networkModel != null) {
            val networkName = networkModel.name

            Logger.debug(
                "OnScreenAdTracker - activityStarted for ($networkName). Current " +
                        "ads on screen: ${adsOnScreen.map { it.instanceId }}"
            )

            // The add happens before the drain, so a runOnAdOnScreen call racing with this one
            // sees a non-empty set and runs its own callback.
            adsOnScreen.add(networkModel)

            Logger.debug(
                "OnScreenAdTracker - ads on screen for ($networkName) after " +
                        "activityStarted: ${adsOnScreen.map { it.instanceId }}"
            )

            // Run the callbacks registered while no ad was on screen
            Logger.debug(
                "OnScreenAdTracker - running runOnAdOnScreenCallbacks " +
                        "callbacks for network ${networkName}"
            )

            // Takes the list and resets it in one step, so every pending callback runs once after
            // the model is added.
            val callbacks = synchronized(this) { pendingCallbacks.also { pendingCallbacks = emptyList() } }
            // The callbacks run on the executor thread, outside the lock, after the list has
            // already been reset.
            callbacks.forEach { it.invoke() }
        }

        placementShow
            .takeIf { it.placementRequestResult.adType.isFullScreenAd() }
            ?.let {
                // The activity started, so the fullscreen ad is marked as displayed
                fullscreenState.placementId.set(it.placementRequestResult.placementId)
                // The id is set even if another fullscreen placement was tracked.
                fullscreenState.state = 3
            }
    }

    private fun onAdDisplayedEvent(
        placementShow: PlacementShowController,
        newValue: Boolean?,
        throwable: Throwable?
    ) {
        // Only true adds the model. Both false and null, which may come with a throwable, remove
        // it.
        val networkModel = placementShow.fallbackNetworkModel
        if (networkModel != null) {
            val networkName = networkModel.name

            Logger.debug(
                "OnScreenAdTracker - adDisplayed event received for " +
                        "($networkName) with status $newValue. Current " +
                        "ads on screen: ${adsOnScreen.map { it.instanceId }}"
            )

            Logger.debug(
                "OnScreenAdTracker - networkToTrack before event: " +
                        "($networkName)"
            )

            if (newValue == true) {
                Logger.debug(
                    "OnScreenAdTracker - adding ${networkModel.instanceId} " +
                            "to ads on screen"
                )
                // The add happens before the drain for the same reason as in onActivityStarted.
                adsOnScreen.add(networkModel)

                Logger.debug(
                    "OnScreenAdTracker - running runOnAdOnScreenCallbacks " +
                            "callbacks for network ${networkName}"
                )
                val callbacks = synchronized(this) { pendingCallbacks.also { pendingCallbacks = emptyList() } }
                callbacks.forEach { it.invoke() }
            } else {
                Logger.debug(
                    "OnScreenAdTracker - removing ${networkModel.instanceId} " +
                            "from ads on screen"
                )
                // Removing a model that is not in the set changes nothing.
                adsOnScreen.remove(networkModel)
            }

            Logger.debug(
                "OnScreenAdTracker - networkToTrack after event: ($networkName)"
            )

            Logger.debug(
                "OnScreenAdTracker - ads on screen for ($networkName) " +
                        "after adDisplayedListener event with value " +
                        "$newValue: ${adsOnScreen.map { it.instanceId }}"
            )
        }

        placementShow
            .takeIf { it.placementRequestResult.adType.isFullScreenAd() }
            ?.let {
                // If fullscreen ad was registered for a
                // placementId, but failed to display (newValue == false),
                // we clear it
                if (newValue == false) {
                    if (fullscreenState.placementId.compareAndSet(
                            it.placementRequestResult.placementId,
                            Int.MIN_VALUE
                        )
                    ) {
                        fullscreenState.state = 1
                    }
                }
            }
    }

    private fun onCloseEvent(
        placementShow: PlacementShowController,
        newValue: Boolean?,
        throwable: Throwable?
    ) {
        // The model is removed whether the close future gave a value or a throwable.
        val networkModel = placementShow.fallbackNetworkModel
        if (networkModel != null) {
            adsOnScreen.remove(networkModel)

            val networkName = networkModel.name

            // The timeout is looked for on the throwable itself, then on its direct cause only.
            val timeoutException =
                throwable as? ConcurrencyErrors.TimeoutException
                    ?: throwable?.cause as? ConcurrencyErrors.TimeoutException

            // An empty string keeps the log line unchanged when there was no timeout.
            val timeoutMessage = if (timeoutException != null) {
                // Print the timeout information
                "[timeout of ${timeoutException.duration} ${timeoutException.unit.name}] "
            } else ""

            Logger.debug(
                "OnScreenAdTracker - close event ${timeoutMessage}received " +
                        "for ($networkName). Current ads on screen: " +
                        "${adsOnScreen.map { it.instanceId }}. Removing " +
                        "${networkModel.instanceId}"
            )

            adsOnScreen.remove(networkModel)

            Logger.debug(
                "OnScreenAdTracker - ads on screen for ($networkName) after " +
                        "close event: ${adsOnScreen.map { it.instanceId }}"
            )
        }

        // Clearing is tied to this placement's id, so closing an older show cannot clear a newer
        // fullscreen placement.
        placementShow
            .takeIf { it.placementRequestResult.adType.isFullScreenAd() }
            ?.let {
                // The fullscreen ad was closed, so its placement is cleared
                if (fullscreenState.placementId.compareAndSet(
                        it.placementRequestResult.placementId,
                        Int.MIN_VALUE
                    )
                ) {
                    fullscreenState.state = 1
                }
            }
    }

    private fun onBannerDisplayResult(
        placementShow: PlacementShowController,
        event: DisplayResult
    ) {
        // Fullscreen results on the shared stream also arrive here and are ignored.
        if (!event.isBannerResult()) return
        // Without a fallback model there is nothing to remove, so the event is dropped.
        val networkModel = placementShow.fallbackNetworkModel ?: return

        val networkName = networkModel.name

        Logger.debug(
            "OnScreenAdTracker - event $event from display event stream " +
                    "received for ($networkName). Processing only if it's " +
                    "'wasBannerDestroyed' -? ${event.wasBannerDestroyed}"
        )

        if (event.wasBannerDestroyed) {
            // Only a destroyed banner leaves the set. Other banner results just log.
            adsOnScreen.remove(networkModel)
            Logger.debug(
                "OnScreenAdTracker - ads on screen for ($networkName) after " +
                        "'wasBannerDestroyed'' event: " +
                        "${adsOnScreen.map { it.instanceId }}"
            )
        }

        Logger.debug(
            "OnScreenAdTracker - networkToTrack after event: ($networkName)"
        )
    }

    companion object
}
