/*
 * Forwards interstitial lifecycle events from the shared lifecycle base class to the app's
 * listeners, turning the numeric instance id into its string form. Every event goes first to the
 * handler's interstitialListener and then to its secondaryInterstitialListener. Each reference is
 * read at call time and a null one is skipped, so listeners can be set or cleared between events
 * without changing this class.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.sdk.session.UserSessionTracker
import java.util.concurrent.ScheduledExecutorService

/**
 * Uses AdType INTERSTITIAL for the base class; every constructor argument except listenerHandler
 * goes straight to it.
 */
class InterstitialListenerForwarder(
    autoRequestController: AutoRequestController,
    executorService: ScheduledExecutorService,
    uiThreadExecutor: MainThreadExecutor,
    fullscreenAdCloseTimestampTracker: ClockHelperCache,
    userSessionTracker: UserSessionTracker,
    listenerHandler: ListenerHandler
) : BaseLifecycleEventConsumer(
    Constants.AdType.INTERSTITIAL,
    autoRequestController,
    executorService,
    uiThreadExecutor,
    fullscreenAdCloseTimestampTracker,
    userSessionTracker,
) {

    // Both handlers refer to the same listener handler instance.
    private val primaryListenerHandler: ListenerHandler = listenerHandler
    private val secondaryListenerHandler: ListenerHandler = listenerHandler

    /**
     * A failed show still carries impression data, which is passed to onShowFailure unchanged.
     */
    override fun reportIncompleteImpression(instanceId: Int, impressionData: ImpressionData) {
        primaryListenerHandler.interstitialListener.get()?.onShowFailure(instanceId.toString(), impressionData)
        secondaryListenerHandler.secondaryInterstitialListener.get()?.onShowFailure(instanceId.toString(), impressionData)
    }

    override fun reportImpression(instanceId: Int, impressionData: ImpressionData) {
        primaryListenerHandler.interstitialListener.get()?.onShow(instanceId.toString(), impressionData)
        secondaryListenerHandler.secondaryInterstitialListener.get()?.onShow(instanceId.toString(), impressionData)
    }

    /**
     * Closing the ad maps to onHide, with the primary listener notified first.
     */
    override fun onAdClosed(instanceId: Int) {
        primaryListenerHandler.interstitialListener.get()?.onHide(instanceId.toString())
        secondaryListenerHandler.secondaryInterstitialListener.get()?.onHide(instanceId.toString())
    }

    /**
     * isAvailable picks the callback for both listeners: true calls onAvailable and false calls
     * onUnavailable. For instance 7 with false, each set listener receives onUnavailable("7").
     */
    override fun handleShowResult(instanceId: Int, isAvailable: Boolean) {
        primaryListenerHandler.interstitialListener.get()?.let {
            if (isAvailable) {
                it.onAvailable(instanceId.toString())
            } else {
                it.onUnavailable(instanceId.toString())
            }
        }

        secondaryListenerHandler.secondaryInterstitialListener.get()?.let {
            if (isAvailable) {
                it.onAvailable(instanceId.toString())
            } else {
                it.onUnavailable(instanceId.toString())
            }
        }
    }

    override fun onAdShown(instanceId: Int) {
        primaryListenerHandler.interstitialListener.get()?.onClick(instanceId.toString())
        secondaryListenerHandler.secondaryInterstitialListener.get()?.onClick(instanceId.toString())
    }

    /**
     * The request id from mediation is passed through unchanged next to the instance id.
     */
    override fun onMediationRequest(instanceId: Int, requestId: String) {
        primaryListenerHandler.interstitialListener.get()?.onRequestStart(instanceId.toString(), requestId)
        secondaryListenerHandler.secondaryInterstitialListener.get()?.onRequestStart(instanceId.toString(), requestId)
    }
}
