/*
 * Forwards rewarded-ad lifecycle events from the base consumer to public listeners, turning each
 * integer show id into a decimal string, e.g. 7 becomes "7". Every event goes first to the primary
 * listener and then to the secondary one. When either reference's get() returns null, that
 * listener is skipped. The reward outcome of a successful show is reported later through the
 * display's reward listener.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.sdk.session.UserSessionTracker
import java.util.concurrent.ScheduledExecutorService

internal class RewardedAdEventForwarder(
    autoRequestController: AutoRequestController,
    executorService: ScheduledExecutorService,
    uiThreadExecutor: MainThreadExecutor,
    fullscreenAdCloseTimestampTracker: ClockHelperCache,
    userSessionTracker: UserSessionTracker,
    private val listenerHandler: ListenerHandler
) : BaseLifecycleEventConsumer(
    Constants.AdType.REWARDED,
    autoRequestController,
    executorService,
    uiThreadExecutor,
    fullscreenAdCloseTimestampTracker,
    userSessionTracker
) {

    /**
     * Getter that always returns the same listenerHandler; secondary-listener calls go through it,
     * while primary calls use the field directly.
     */
    private val redundantListenerHandler: ListenerHandler
        get() = listenerHandler

    override fun onAdShowSuccessEvent(adShowLifecycleEvent: PlacementShowRequest) {
        // Base handling runs before completion reporting is attached.
        super.onAdShowSuccessEvent(adShowLifecycleEvent)
        // The id is captured here so the reward callback, which runs later, reports this show's
        // id.
        val showId = adShowLifecycleEvent.showId
        // Reports the completion once the reward outcome of this show is known
        adShowLifecycleEvent.adDisplay.rewardListener
            .addListener({ rewarded, _ ->
                val rewardedState = rewarded == true
                // rewarded == true maps a null outcome to false, so listeners see true only for an
                // explicit true. Both callbacks run on uiExecutorService.
                listenerHandler.primaryListenerRef.get()
                    ?.onCompletion(showId.toString(), rewardedState)
                redundantListenerHandler.secondaryListenerRef.get()
                    ?.onCompletion(showId.toString(), rewardedState)
            }, uiExecutorService)
    }

    override fun reportIncompleteImpression(showId: Int, impressionData: ImpressionData) {
        // Both listeners receive the same ImpressionData object.
        listenerHandler.primaryListenerRef.get()
            ?.onShowFailure(showId.toString(), impressionData)
        redundantListenerHandler.secondaryListenerRef.get()
            ?.onShowFailure(showId.toString(), impressionData)
    }

    override fun reportImpression(showId: Int, impressionData: ImpressionData) {
        listenerHandler.primaryListenerRef.get()
            ?.onShow(showId.toString(), impressionData)
        redundantListenerHandler.secondaryListenerRef.get()
            ?.onShow(showId.toString(), impressionData)
    }

    override fun onAdClosed(showId: Int) {
        listenerHandler.primaryListenerRef.get()?.onHide(showId.toString())
        redundantListenerHandler.secondaryListenerRef.get()
            ?.onHide(showId.toString())
    }

    override fun handleShowResult(showId: Int, succeeded: Boolean) {
        // succeeded selects the callback for both listeners: true calls onAvailable, false calls
        // onUnavailable.
        if (succeeded) {
            listenerHandler.primaryListenerRef.get()
                ?.onAvailable(showId.toString())
            redundantListenerHandler.secondaryListenerRef.get()
                ?.onAvailable(showId.toString())
        } else {
            listenerHandler.primaryListenerRef.get()
                ?.onUnavailable(showId.toString())
            redundantListenerHandler.secondaryListenerRef.get()
                ?.onUnavailable(showId.toString())
        }
    }

    override fun onAdShown(showId: Int) {
        // This event reaches both listeners as onClick.
        listenerHandler.primaryListenerRef.get()
            ?.onClick(showId.toString())
        redundantListenerHandler.secondaryListenerRef.get()
            ?.onClick(showId.toString())
    }

    override fun onMediationRequest(showId: Int, requestId: String) {
        // The request id is passed through unchanged; only the show id is converted to a string.
        listenerHandler.primaryListenerRef.get()
            ?.onRequestStart(showId.toString(), requestId)
        redundantListenerHandler.secondaryListenerRef.get()
            ?.onRequestStart(showId.toString(), requestId)
    }
}
