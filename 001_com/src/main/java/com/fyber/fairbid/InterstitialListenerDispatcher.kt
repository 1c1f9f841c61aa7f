/*
 * Forwards interstitial lifecycle events for each placement to two listeners taken from one
 * ListenerHandler. For every event, the primary listener, if set, is called on the main thread
 * through mainHandler. The fallback listener, if set, is called directly on the thread that
 * delivered the event. Both receive the placement id as a decimal string, e.g. 1234 becomes
 * "1234". The scheduling and bookkeeping arguments go straight to BaseLifecycleEventConsumer.
 */
package com.fyber.fairbid

import android.os.Handler

import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.sdk.session.UserSessionTracker

import java.util.concurrent.ScheduledThreadPoolExecutor

internal class InterstitialListenerDispatcher(
    autoRequestController: AutoRequestController,
    executorService: ScheduledThreadPoolExecutor,
    uiThreadExecutor: HandlerExecutorService,
    private val mainHandler: Handler,
    fullscreenAdCloseTimestampTracker: ClockedMapStore,
    userSessionTracker: UserSessionTracker,
    listenerHandler: ListenerHandler,
    fetcher: MediationFetchFunction
) : BaseLifecycleEventConsumer(
    Constants.AdType.INTERSTITIAL,
    autoRequestController,
    executorService,
    uiThreadExecutor,
    fullscreenAdCloseTimestampTracker,
    userSessionTracker,
    fetcher
) {
    /**
     * Both fields refer to the same ListenerHandler; one is read through listener, the other
     * through fallbackListener.
     */
    private val listenerHolder = listenerHandler
    private val fallbackListenerHolder = listenerHandler

    override fun onImpressionLogged(placementId: Int, impressionData: ImpressionData) {

        // The listener is read now, not when the posted runnable runs, so a listener replaced in
        // between still receives this event.
        listenerHolder.interstitialListener.get()?.let {
            mainHandler.post { notifyShowFailure(it, placementId, impressionData) }
        }
        // This call completes before the method returns, while the primary listener's call is
        // still waiting in the main-thread queue.
        fallbackListenerHolder.interstitialParallelListener.get()
            ?.onShowFailure(placementId.toString(), impressionData)
    }

    override fun onBillableImpression(placementId: Int, impressionData: ImpressionData) {
        listenerHolder.interstitialListener.get()?.let {
            mainHandler.post { notifyShow(it, placementId, impressionData) }
        }
        fallbackListenerHolder.interstitialParallelListener.get()
            ?.onShow(placementId.toString(), impressionData)
    }

    override fun onAdClosed(placementId: Int) {
        listenerHolder.interstitialListener.get()?.let {
            mainHandler.post { notifyHide(it, placementId) }
        }
        fallbackListenerHolder.interstitialParallelListener.get()?.onHide(placementId.toString())
    }

    /**
     * The available flag picks onAvailable or onUnavailable for both listeners; e.g. false for
     * placement 7 yields onUnavailable("7").
     */
    override fun onFallbackLoad(placementId: Int, available: Boolean) {
        listenerHolder.interstitialListener.get()?.let {
            mainHandler.post { notifyAvailability(available, it, placementId) }
        }
        fallbackListenerHolder.interstitialParallelListener.get()?.run {
            if (available) {
                onAvailable(placementId.toString())
            } else {
                onUnavailable(placementId.toString())
            }
        }
    }

    override fun onAdClicked(placementId: Int) {
        listenerHolder.interstitialListener.get()?.let {
            mainHandler.post { notifyClick(it, placementId) }
        }
        fallbackListenerHolder.interstitialParallelListener.get()?.onClick(placementId.toString())
    }

    override fun onAdError(placementId: Int, requestId: String) {
        listenerHolder.interstitialListener.get()?.let {
            mainHandler.post { notifyRequestStart(it, placementId, requestId) }
        }
        fallbackListenerHolder.interstitialParallelListener.get()
            ?.onRequestStart(placementId.toString(), requestId)
    }

    /**
     * Each helper converts the Int placement id to a string and makes exactly one
     * InterstitialListener call; they run inside runnables posted to mainHandler.
     */
    private companion object {

        fun notifyRequestStart(
            interstitialListener: InterstitialListener,
            placementId: Int,
            requestId: String
        ) {
            interstitialListener.onRequestStart(placementId.toString(), requestId)
        }

        fun notifyAvailability(
            available: Boolean,
            interstitialListener: InterstitialListener,
            placementId: Int
        ) {
            if (available) interstitialListener.onAvailable(placementId.toString())
            else interstitialListener.onUnavailable(placementId.toString())
        }

        fun notifyHide(interstitialListener: InterstitialListener, placementId: Int) {
            interstitialListener.onHide(placementId.toString())
        }

        fun notifyShow(
            interstitialListener: InterstitialListener,
            placementId: Int,
            impressionData: ImpressionData
        ) {
            interstitialListener.onShow(placementId.toString(), impressionData)
        }

        fun notifyShowFailure(
            interstitialListener: InterstitialListener,
            placementId: Int,
            impressionData: ImpressionData
        ) {
            interstitialListener.onShowFailure(placementId.toString(), impressionData)
        }

        fun notifyClick(interstitialListener: InterstitialListener, placementId: Int) {
            interstitialListener.onClick(placementId.toString())
        }
    }
}
