/*
 * Turns ad lifecycle events for one ad type into calls on abstract per-placement hooks that a
 * subclass implements, and drives automatic re-requests after fills and failures. Events arrive
 * through onEvent, and request outcomes arrive through futures registered with observeFuture.
 * Outcomes are handled on the scheduled executor, while every hook call is posted to the UI
 * executor. A shared ClockedMapStore keeps one entry per placement: a billable impression creates
 * it, a later close overwrites it with the close time, and failures or non-billable impressions
 * remove it. The AutoRequestController is told either to schedule a retry or that a placement was
 * filled.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.session.UserSessionTracker
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor

internal abstract class BaseLifecycleEventConsumer(
    protected val adType: Constants.AdType,
    private val autoRequestController: AutoRequestController,
    private val executorService: ScheduledThreadPoolExecutor,
    protected val uiExecutorService: ExecutorService,
    private val fullscreenAdCloseTimestampTracker: ClockedMapStore,
    private val userSessionTracker: UserSessionTracker,
    private val fetcher: (MediationRequest) -> Unit,
) : EventStream.EventListener<AdEvent> {

    abstract fun onAdClosed(placementId: Int)
    abstract fun onImpressionLogged(placementId: Int, impressionData: ImpressionData)
    abstract fun onBillableImpression(placementId: Int, impressionData: ImpressionData)
    abstract fun onAdClicked(placementId: Int)
    abstract fun onAdError(placementId: Int, requestId: String)
    abstract fun onFallbackLoad(placementId: Int, wasAutoRequested: Boolean)

    /**
     * Retries go back through the fetcher given at construction, and every scheduled auto request
     * shares this one instance.
     */
    private val retryCallback = AutoRequest { retryRequest -> fetcher.invoke(retryRequest) }

    private fun scheduleFailure(placementId: Int) {
        uiExecutorService.execute {
            onRequestFailed(placementId)
        }
        // The entry is removed at once on the calling thread rather than inside the posted task,
        // so it is already gone before the hook runs.
        fullscreenAdCloseTimestampTracker.timestamps.remove(placementId)

    }

    private fun onRequestFailed(placementId: Int) {
        onFallbackLoad(placementId, wasAutoRequested = false)
    }

    /**
     * Reports onFallbackLoad with wasAutoRequested = true, whereas scheduleFailure reports it with
     * false.
     */
    private fun scheduleFallback(placementId: Int) {
        uiExecutorService.execute {
            onRequestFailedWithFallback(placementId)
        }
    }

    private fun onRequestFailedWithFallback(placementId: Int) {
        onFallbackLoad(placementId, wasAutoRequested = true)
    }

    private fun scheduleError(placementId: Int, requestId: String) {
        uiExecutorService.execute {
            onRequestError(placementId, requestId)
        }
    }

    private fun onRequestError(placementId: Int, requestId: String) {
        onAdError(placementId, requestId)
    }

    /**
     * Clears the placement's entry, so a close after a non-billable impression records no close
     * time.
     */
    private fun scheduleImpression(placementId: Int, impressionData: ImpressionData) {
        uiExecutorService.execute { onImpressionRecorded(placementId, impressionData) }
        fullscreenAdCloseTimestampTracker.timestamps.remove(placementId)

    }

    private fun onImpressionRecorded(placementId: Int, impressionData: ImpressionData) {
        onImpressionLogged(placementId, impressionData)
    }

    /**
     * Call this for each request future whose outcome should drive retries and notifications. The
     * listener runs on the scheduled executor, not the UI one.
     */
    fun observeFuture(placementId: Int, future: SettableFuture<PlacementRequestResult>) {
        future.addListener(
            SettableFuture.Listener { result, throwable ->
                onPlacementRequestResult(placementId, result, throwable)
            },
            executorService
        )
    }

    /**
     * The outcome depends only on result. A null result, or a context without a network result,
     * takes the failure branch.
     */
    private fun onPlacementRequestResult(
        placementId: Int,
        result: PlacementRequestResult?,
        throwable: Throwable?
    ) {
        // A non-null result that is not a WaterfallRequestContext makes this cast throw
        // ClassCastException, while null passes through.
        val requestContext = result as WaterfallRequestContext?
        val networkResult = requestContext?.networkResult
        if (requestContext != null && networkResult != null) {
            val fallbackEvent = requestContext.fetchState
            // A filled fallback is only accepted when its price clears the threshold. Otherwise
            // the request is retried as a fallback-fill replacer.
            if (fallbackEvent != null && fallbackEvent.isFallback) {
                val priceForFallback = networkResult.pricingValue
                // Only auction and programmatic responses provide a price to compare against
                val relevantResponse = requestContext.bidResponse?.auctionData
                    ?.takeIf { it is AuctionResponse || it is ProgrammaticAdResponse }
                // The floor comes only from auction or programmatic data. Without such data the
                // threshold uses 1000.0.
                val priceFloorFromBackendForFallback = relevantResponse?.priceFloor() ?: 1000.0
                val priceFloorMultiplierFromConfig = requestContext.adUnit.parameters.get<Number>(
                    "fallback_threshold_on_request",
                    1.0
                ).toDouble()

                // For example, price 0.5, multiplier 1.0 and floor 2.0 give 0.5 < 2.0, so a retry
                // is scheduled. With a price of 3.0 the placement is marked filled instead.
                if (priceForFallback < priceFloorMultiplierFromConfig * priceFloorFromBackendForFallback) {
                    autoRequestController.scheduleAutoRequest(retryCallback, requestContext.mediationRequest, true)
                } else {
                    autoRequestController.onAutoRequestFilled(placementId)
                }
            } else {
                autoRequestController.onAutoRequestFilled(placementId)
            }

            // Replacer requests notify no hook on a fill. All other fills report onFallbackLoad on
            // the UI executor.
            if (!requestContext.mediationRequest.isFallbackFillReplacer) {
                scheduleFallback(placementId)
            }
        } else {
            // Without a context the request counts as not a replacer, so the failure is reported
            // and its entry cleared.
            val fallbackFillReplacer = requestContext?.mediationRequest?.isFallbackFillReplacer ?: false
            if (!fallbackFillReplacer) {
                scheduleFailure(placementId)
            }
            // When there is no context, a fresh request for this ad type and placement is built so
            // the retry still has something to send.
            val mediationRequest = requestContext?.mediationRequest ?: MediationRequest(adType, placementId)
            // Test-suite requests are never retried automatically.
            if (!mediationRequest.isTestSuiteRequest) {
                autoRequestController.scheduleAutoRequest(retryCallback, mediationRequest, fallbackFillReplacer)
            }
        }
    }

    /**
     * Every listener here runs on the UI executor. A displayed result of true waits for the
     * request's impression store to update before reporting a billable impression, and any other
     * result reports a non-billable impression at once.
     */
    open fun onAdShowSuccess(adShowSuccessEvent: AdShowSuccessLifecycleEvent) {
        val placementId = adShowSuccessEvent.placementId
        adShowSuccessEvent.adDisplay.let { adDisplay ->
            adDisplay.adDisplayedListener.addListener(SettableFuture.Listener { result, _ ->
                if (result == true) {
                    adShowSuccessEvent.mediationRequest.addImpressionStoreUpdatedListener(
                        { _, _ ->
                            onBillableImpression(
                                placementId,
                                AdShowResultFactory.createImpressionData(adShowSuccessEvent, userSessionTracker, true)
                            )
                            // Within this class, only this line creates an entry. The close
                            // listener below therefore stores a close time only after a billable
                            // impression.
                            fullscreenAdCloseTimestampTracker.timestamps[placementId] = TRACKED_VALUE_FOR_BILLABLE_IMPRESSION
                        },
                        uiExecutorService
                    )
                } else {
                    scheduleImpression(
                        placementId,
                        AdShowResultFactory.createImpressionData(adShowSuccessEvent, userSessionTracker, false)
                    )
                }
            }, uiExecutorService)

            adDisplay.closeListener.addListener(SettableFuture.Listener { result, _ ->
                if (result == true) {
                    onAdClosed(placementId)
                    // A placement without an entry, either never billable or already cleared, gets
                    // no close time stored.
                    if (fullscreenAdCloseTimestampTracker.timestamps[placementId] != null) {
                        fullscreenAdCloseTimestampTracker.timestamps[placementId] =
                            fullscreenAdCloseTimestampTracker.clockHelper.currentTimeMillis
                    }
                }
            }, uiExecutorService)

            // Only the first click event triggers onAdClicked, so repeated clicks are reported
            // once.
            adDisplay.clickEventStream.firstEventFuture.addListener(SettableFuture.Listener { _, _ ->
                onAdClicked(placementId)
            }, uiExecutorService)
        }
    }

    /**
     * Subclasses cannot override this. They react only through the abstract hooks and
     * onAdShowSuccess.
     */
    final override fun onEvent(instance: AdEvent) {
        // Events for other ad types become null and are dropped without effect.
        val event = if (instance.adType == adType) instance else null

        event?.let {
            when (it) {
                is AdClosedEvent -> {
                    // A closed event is reported the same way as a failed request: onFallbackLoad
                    // with wasAutoRequested = false, and the entry is cleared.
                    scheduleFailure(it.placementId)
                }
                is AdFailedEvent -> {
                    scheduleError(it.placementId, it.mediationRequest.requestId)
                }
                is AdExpiredEvent -> {
                    observeFuture(it.placementId, it.future)
                }
                is AdShowFailedLifecycleEvent -> {
                    val placementId = it.placementId
                    Logger.warn("BaseLifecycleEventConsumer - Impression Data will be incomplete since there is no fill for the placement you're trying to show")
                    // This is null when requestResult is null or has no network result. In that
                    // case no-fill data is built from the placement's default ad unit, the request
                    // id and the session's impression count for this ad type.
                    val winner = (it.responseHandler as WaterfallRequestContext?)?.networkResult
                    val impressionData = if (winner != null) {
                        ImpressionDataFactory.createImpressionData(winner, 0.0, userSessionTracker)
                    } else {
                        val requestId = it.mediationRequest.requestId
                        val adUnitId = it.placement.defaultAdUnit.id.toString()
                        NoFillImpressionData(
                            it.adType.placementType,
                            userSessionTracker.currentSession.impressionsFor(it.adType),
                            adUnitId,
                            requestId
                        )
                    }

                    scheduleImpression(
                        placementId = placementId,
                        impressionData = impressionData
                    )
                }
                is AdShowSuccessLifecycleEvent -> {
                    onAdShowSuccess(it)
                }
                is AdPausedEvent -> {
                    // Do nothing
                }
            }
        }
    }

    companion object {

        /**
         * Written as a placement's entry on a billable impression and kept until the close
         * listener replaces it with the close time.
         */
        private const val TRACKED_VALUE_FOR_BILLABLE_IMPRESSION = -123L
    }
}
