/*
 * Routes lifecycle events for one ad type to the abstract hooks that subclasses implement, running
 * those hooks on uiExecutorService. onEvent drops events whose adType differs from this
 * consumer's, then acts by event subtype: it schedules a show failure, a mediation request or an
 * incomplete impression, registers an audit callback, or wires listeners onto a shown ad's display
 * futures. State shared with other parts of the code is
 * fullscreenAdCloseTimestampTracker.timestamps, keyed by request id. A complete impression puts a
 * marker there, a successful close swaps it for the close time, and a scheduled failure or
 * incomplete impression removes the entry.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.sdk.session.UserSessionTracker
import java.util.concurrent.ScheduledExecutorService

/**
 * Subclasses supply the six abstract hooks; every path to them in this class, through
 * schedule/dispatch pairs or listeners, runs on uiExecutorService.
 */
internal abstract class BaseLifecycleEventConsumer(
    val adType: Constants.AdType,
    val autoRequestController: AutoRequestHandler,
    val executorService: ScheduledExecutorService,
    val uiExecutorService: MainThreadExecutor,
    val fullscreenAdCloseTimestampTracker: FullscreenAdCloseTimestampTracker,
    val userSessionTracker: UserSessionTracker,
) : EventStream.EventListener<AdConfig2> {

    abstract fun handleShowResult(requestId: Int, success: Boolean)
    abstract fun reportImpression(requestId: Int, impressionData: ImpressionData)
    abstract fun reportIncompleteImpression(requestId: Int, impressionData: ImpressionData)
    abstract fun onAdClosed(requestId: Int)
    abstract fun onAdShown(requestId: Int)
    abstract fun onMediationRequest(requestId: Int, requestHash: String)

    /**
     * sortOrder serves as the request id for all three listeners, and each runs on the UI
     * executor.
     */
    open fun onAdShowSuccessEvent(adShowSuccessLifecycleEvent: PlacementShowRequest) {
        val requestId = adShowSuccessLifecycleEvent.sortOrder
        val adDisplay = adShowSuccessLifecycleEvent.adDisplay

        // A true stored flag waits for the impression store update and then reports a complete
        // impression; false or null reports an incomplete one straight away.
        adDisplay.adDisplayedListener.addListener(SettableFuture.Listener<Boolean> { storedSuccessfully, _ ->
            onShowSuccessStored(
                adShowSuccessLifecycleEvent,
                requestId,
                storedSuccessfully
            )
        }, uiExecutorService)
        adDisplay.closeListener.addListener(SettableFuture.Listener<Boolean> { success, _ ->
            onAdShowCloseReceived(requestId, success)
        }, uiExecutorService)
        // Only the first click event is observed; its value is ignored, and its arrival alone
        // leads to onAdShown.
        adDisplay.clickEventStream.firstEventFuture.addListener(SettableFuture.Listener<Boolean> { success, _ ->
            onAdShowFailedReceived(requestId, success)
        }, uiExecutorService)
    }

    /**
     * Any event whose adType differs from this consumer's yields null and returns here, so it
     * reaches no hook.
     */
    override fun onEvent(event: AdConfig2) {
        val lifecycleEvent = event.let {
            if (it.adType != adType) null else it
        } ?: return

        when (lifecycleEvent) {
            is AdTypeRequest -> {
                scheduleShowFailure(lifecycleEvent.sortOrder)
            }
            is MediationRequestInfo -> {
                scheduleMediationRequest(
                    lifecycleEvent.sortOrder,
                    lifecycleEvent.mediationRequest.requestId
                )
            }
            is AuditedMediationRequest -> {
                // The callback gets the future, this consumer and sortOrder, and it runs on
                // executorService rather than the UI executor.
                lifecycleEvent.auditResultFuture.addListener(
                    MediationRequestCallback(
                        lifecycleEvent.auditResultFuture,
                        this,
                        lifecycleEvent.sortOrder
                    ), executorService
                )
            }
            is AdDisplayRequest -> {
                // When the network result exists, the price passed is 0.0. Otherwise
                // ImpressionDataUnavailable is built from the placement type, the session's
                // impression count for the ad type, the default ad unit id and the mediation
                // request id.
                val requestId = lifecycleEvent.sortOrder
                Logger.warn("BaseLifecycleEventConsumer - Impression Data will be incomplete since there is no fill for the placement you're trying to show")
                val adDetails = lifecycleEvent.adDetails
                val adData = adDetails?.getNetworkResult()
                val impressionData = if (adDetails != null && adData != null) {
                    ImpressionDataInternal.factory.create(adData, 0.0, userSessionTracker)
                } else {
                    ImpressionDataUnavailable(
                        lifecycleEvent.adType.placementType,
                        userSessionTracker.currentSession.impressionsFor(lifecycleEvent.adType),
                        lifecycleEvent.placement.defaultAdUnit.id
                            .toString(),
                        lifecycleEvent.mediationRequest.requestId
                    )
                }
                scheduleImpression(requestId, impressionData)
            }
            is PlacementShowRequest -> {
                onAdShowSuccessEvent(lifecycleEvent)
            }
            is BannerRequest2 -> {
                // Nothing to do for this event
            }
        }
    }

    /**
     * The dispatch is queued, but the timestamp entry is removed at once on the calling thread,
     * before the handler runs. A later close then finds no entry and records no time.
     */
    fun scheduleShowFailure(requestId: Int) {
        uiExecutorService.execute {
            dispatchShowFailure(requestId)
        }
        fullscreenAdCloseTimestampTracker.timestamps.remove(requestId)
    }

    fun scheduleShowSuccess(requestId: Int) {
        uiExecutorService.execute {
            dispatchShowSuccess(requestId)
        }
    }

    fun scheduleMediationRequest(placementId: Int, requestId: String) {
        uiExecutorService.execute {
            dispatchMediationRequest(placementId, requestId)
        }
    }

    /**
     * As with scheduleShowFailure, the entry is removed before the queued impression is reported.
     */
    fun scheduleImpression(requestId: Int, impressionData: ImpressionData) {
        uiExecutorService.execute {
            dispatchImpression(requestId, impressionData)
        }
        fullscreenAdCloseTimestampTracker.timestamps.remove(requestId)
    }

    private fun dispatchShowFailure(requestId: Int) {
        handleShowResult(requestId, false)
    }

    private fun dispatchShowSuccess(requestId: Int) {
        handleShowResult(requestId, true)
    }

    private fun dispatchMediationRequest(placementId: Int, requestId: String) {
        onMediationRequest(placementId, requestId)
    }

    private fun dispatchImpression(requestId: Int, impressionData: ImpressionData) {
        reportIncompleteImpression(requestId, impressionData)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onShowSuccessStored(
        adShowSuccessLifecycleEvent: PlacementShowRequest,
        requestId: Int,
        storedSuccessfully: Boolean?
    ) {
        // A null result counts as not stored, the same as false.
        if (storedSuccessfully == true) {
            adShowSuccessLifecycleEvent.mediationRequest.addImpressionStoreUpdatedListener(
                { success, _ ->
                    onImpressionStoreUpdated(requestId, adShowSuccessLifecycleEvent, success)
                },
                uiExecutorService
            )
        } else {
            scheduleImpression(
                requestId,
                ImpressionDataFactory.buildImpressionData(
                    adShowSuccessLifecycleEvent,
                    userSessionTracker,
                    isComplete = false
                )
            )
        }
    }

    private fun onImpressionStoreUpdated(
        requestId: Int,
        adShowSuccessLifecycleEvent: PlacementShowRequest,
        updateSuccess: Boolean?
    ) {
        // updateSuccess is not consulted, so a complete impression is reported whatever the store
        // update outcome.
        reportImpression(
            requestId,
            ImpressionDataFactory.buildImpressionData(adShowSuccessLifecycleEvent, userSessionTracker, isComplete = true)
        )
        // Marks the placement as shown; replaced by the close time once the ad closes
        fullscreenAdCloseTimestampTracker.timestamps[requestId] = -123L
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onAdShowCloseReceived(requestId: Int, success: Boolean?) {
        // The close time is written only when an entry already exists, which means the marker from
        // onImpressionStoreUpdated. A request removed by a failure or an incomplete impression
        // stays absent.
        if (success == true) {
            onAdClosed(requestId)
            fullscreenAdCloseTimestampTracker.timestamps[requestId]?.let {
                fullscreenAdCloseTimestampTracker.timestamps[requestId] =
                    fullscreenAdCloseTimestampTracker.clockHelper.getCurrentTimeMillis()
            }
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onAdShowFailedReceived(requestId: Int, success: Boolean?) {
        onAdShown(requestId)
    }

    /**
     * The companion is named ImpressionDataFactory, so callers reach buildImpressionData through
     * that name.
     */
    companion object ImpressionDataFactory {
        fun buildImpressionData(
            adShowLifecycleEvent: PlacementShowRequest,
            userSessionTracker: UserSessionTracker,
            isComplete: Boolean
        ): ImpressionData {
            val adData = adShowLifecycleEvent.placementShow.networkResult
            // isComplete picks the price: true uses adData.pricingValue, false uses 0.0. With no
            // network result, the unavailable data uses the show's adType id instead of a default
            // ad unit.
            val impressionData = if (adData != null) {
                if (isComplete) {
                    ImpressionDataInternal.factory.create(adData, adData.pricingValue, userSessionTracker)
                } else {
                    ImpressionDataInternal.factory.create(adData, 0.0, userSessionTracker)
                }
            } else {
                Logger.warn("BaseLifecycleEventConsumer - Impression Data will be incomplete since there is no fill for the placement you're trying to show")
                ImpressionDataUnavailable(
                    adShowLifecycleEvent.adType.placementType,
                    userSessionTracker.currentSession.impressionsFor(adShowLifecycleEvent.adType),
                    adShowLifecycleEvent.placementShow.adType.getId().toString(),
                    adShowLifecycleEvent.mediationRequest.requestId
                )
            }
            return impressionData
        }
    }
}
