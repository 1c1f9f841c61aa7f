/*
 * Turns banner lifecycle events from an event stream into callbacks on the banner listener and its
 * fallback listener, both read from the ListenerHandler. onEvent keeps only banner events and
 * branches on the event's subtype. Request starts, display errors and shows are posted to the UI
 * executor. A show request makes handleShowLifecycleEvent attach callbacks to the ad display's
 * display stream, its impression future and its first-click future. The private companion
 * functions run on the UI executor and take the dispatcher as a parameter to reach its listener
 * handler, auto-request controller and session tracker.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.session.UserSessionTracker

import java.util.concurrent.Executor

/**
 * Listens for events typed as AdConfig2; callbacks it schedules run on the main-thread executor
 * passed in.
 */
class BannerEventDispatcher(
    val autoRequestController: AutoRequestController,
    uiExecutorService: MainThreadExecutor,
    val listenerHandler: ListenerHandler,
    val userSessionTracker: UserSessionTracker
) : EventStream.EventListener<AdConfig2> {

    /**
     * Exposes the main-thread executor through the plain Executor interface; onEvent and every
     * subscription in handleShowLifecycleEvent hand their callbacks to it.
     */
    val uiExecutor: Executor = uiExecutorService

    // Same handler as listenerHandler; its fallback banner listener is notified as well
    val secondaryListenerHandler = listenerHandler

    override fun onEvent(event: AdConfig2) {
        val adType = Constants.AdType.BANNER
        // Only banner events are handled
        val bannerEvent = (if (event.adType == adType) event else null) ?: return
        // Branches on the event's subtype; AuditedMediationRequest and AdTypeRequest events are
        // ignored, and request starts are skipped when the request came from an ad object.
        when (bannerEvent) {
            is MediationRequestInfo -> if (bannerEvent.mediationRequest.isRequestFromAdObject.not()) {
                // Listener calls are posted to the UI executor instead of running on onEvent's
                // calling thread.
                uiExecutor.execute {
                    notifyRequestStart(
                        this@BannerEventDispatcher,
                        bannerEvent
                    )
                }
            }
            is AdDisplayRequest -> uiExecutor.execute { onDisplayError(this@BannerEventDispatcher, bannerEvent) }
            is PlacementShowRequest -> handleShowLifecycleEvent(bannerEvent)
            is BannerRequest2 -> {
                // Impression data is built from the event's options when present. Otherwise a
                // placeholder is made from the placement type, the current session's banner
                // impression count, the banner index as a string and the request id; for example,
                // bannerIndex 3 becomes "3".
                val impressionData = bannerEvent.options?.run {
                    BaseLifecycleEventConsumer.ImpressionDataFactory.buildImpressionData(
                        this,
                        userSessionTracker,
                        true
                    )
                } ?: ImpressionDataUnavailable(
                    adType.placementType,
                    userSessionTracker.currentSession.impressionsFor(adType),
                    bannerEvent.bannerIndex.toString(),
                    bannerEvent.requestId
                )
                // Passes the original event, which is the same object as bannerEvent once the
                // banner filter has passed.
                uiExecutor.execute { notifyShow(this@BannerEventDispatcher, event, impressionData) }
            }
            is AuditedMediationRequest -> {}
            is AdTypeRequest -> {}
        }
    }

    /**
     * Retries for this banner id are stopped first, so they stop even when notify is false.
     * Listeners hear the error only when notify is true, which callers set when the request did
     * not come from an ad object. The main listener and the fallback are each called only if get()
     * returns non-null.
     */
    fun notifyError(id: Int, error: BannerError, notify: Boolean) {
        autoRequestController.stopRetry(
            Constants.AdType.BANNER,
            id,
            false
        )

        if (notify) {
            listenerHandler.bannerListener.get()?.onError(id.toString(), error)
            secondaryListenerHandler.bannerListenerFallback.get()?.onError(id.toString(), error)
        }
    }

    /**
     * Runs on the thread that delivered the event and only registers callbacks, which run later on
     * the UI executor. The event's sort order serves as the banner id reported to listeners.
     */
    fun handleShowLifecycleEvent(
        event: PlacementShowRequest
    ) {
        val adDisplay = event.adDisplay
        val mediationRequest = event.mediationRequest
        val id = event.sortOrder
        val placementShow = event.placementShow
        val isRefresh = mediationRequest.isRefresh

        // Display results are watched only for a non-refresh show, so a refresh never reports
        // onLoad or display errors from here.
        if (isRefresh.not()) {
            EventStreamUtils.subscribe(adDisplay.displayEventStream, uiExecutor) { result ->
                onDisplayResult(
                    mediationRequest,
                    this@BannerEventDispatcher,
                    id,
                    placementShow,
                    event,
                    result
                )
            }
        }

        // The impression callback is registered for refreshes too; its failure path checks
        // isRefresh itself.
        adDisplay.adDisplayedListener.addListener(
            { show, error ->
                onImpressionStoreResult(
                    mediationRequest,
                    this@BannerEventDispatcher,
                    isRefresh,
                    id,
                    event,
                    show,
                    error
                )
            },
            uiExecutor
        )

        // Clicks are forwarded only for requests not made from an ad object, and only the first
        // one, because the listener is attached to the stream's first-event future.
        if (!mediationRequest.isRequestFromAdObject) {
            adDisplay.clickEventStream.firstEventFuture.addListener(
                { clicked, error ->
                    onClickResult(mediationRequest, this@BannerEventDispatcher, id, clicked, error)
                },
                uiExecutor
            )
        }
    }

    companion object {

        /**
         * Results for cancelled requests are dropped. A success with an available banner view
         * reports onLoad, unless the request came from an ad object. A success without a view
         * reports an UNKNOWN error unless the banner was destroyed. A failed result reports its
         * own message and fetch failure.
         */
        private fun onDisplayResult(
            mediationRequest: MediationRequest,
            bannerEventDispatcher: BannerEventDispatcher,
            id: Int,
            placementShow: PlacementShowController,
            event: PlacementShowRequest,
            result: DisplayResult
        ) {
            if (mediationRequest.isCancelled) {
                return
            }

            if (result.isSuccess) {
                val bannerWrapper = result.bannerWrapper
                if (result.isSuccess && (bannerWrapper?.isViewAvailable == true)) {
                    if (!mediationRequest.isRequestFromAdObject) {
                        bannerEventDispatcher.apply {
                            listenerHandler.bannerListener.get()?.onLoad(id.toString())
                            secondaryListenerHandler.bannerListenerFallback.get()
                                ?.onLoad(id.toString())
                        }
                    }
                } else if (!result.wasBannerDestroyed) {
                    // When the placement has no fallback network model, the message names
                    // "[unknown]".
                    val fallbackName = placementShow.fallbackNetworkModel?.name ?: "[unknown]"
                    bannerEventDispatcher.notifyError(
                        id,
                        BannerError(
                            "Something unexpected happened - received " +
                                    " AdShowLifecycleEvent: $event" +
                                    " but there's no Banner View from $fallbackName " +
                                    "to be attached on screen",
                            RequestFailure.UNKNOWN
                        ),
                        !mediationRequest.isRequestFromAdObject
                    )
                }
            } else {
                bannerEventDispatcher.notifyError(
                    id,
                    BannerError(result.errorMessage, result.fetchFailure),
                    !mediationRequest.isRequestFromAdObject
                )
            }
        }

        /**
         * Handles the ad-displayed future and drops results for cancelled requests. On true, it
         * waits for the request's impression store to update before reporting the show. On false,
         * null or an error, it reports an error only for a non-refresh show, so a failed refresh
         * stays silent.
         */
        private fun onImpressionStoreResult(
            mediationRequest: MediationRequest,
            bannerEventDispatcher: BannerEventDispatcher,
            isRefresh: Boolean,
            id: Int,
            event: PlacementShowRequest,
            isSuccess: Boolean?,
            throwable: Throwable?
        ) {
            if (mediationRequest.isCancelled) {
                return
            }

            if (isSuccess == true) {
                mediationRequest.addImpressionStoreUpdatedListener(
                    { updatedResult, updateThrowable ->
                        onImpressionStoreUpdated(
                            event,
                            bannerEventDispatcher,
                            id,
                            mediationRequest,
                            updatedResult,
                            updateThrowable
                        )
                    },
                    bannerEventDispatcher.uiExecutor
                )
            } else if (!isRefresh) {
                // If the throwable is null or has no message, the text carries the id; for
                // example, id 2 gives "Unknown error while displaying banner - 2".
                bannerEventDispatcher.notifyError(
                    id,
                    BannerError(
                        throwable?.message
                            ?: "Unknown error while displaying banner - $id",
                        RequestFailure.UNKNOWN
                    ),
                    !mediationRequest.isRequestFromAdObject
                )
            }
        }

        /**
         * Builds impression data from the show event and stops retries for the id, then sends
         * onShow when the request is not from an ad object. The update result and the throwable
         * are not read here, so the show is reported once the update completes either way.
         */
        private fun onImpressionStoreUpdated(
            event: PlacementShowRequest,
            bannerEventDispatcher: BannerEventDispatcher,
            id: Int,
            mediationRequest: MediationRequest,
            isUpdateSuccess: Boolean?,
            updateThrowable: Throwable?
        ) {
            val impressionData =
                BaseLifecycleEventConsumer.ImpressionDataFactory.buildImpressionData(
                    event,
                    bannerEventDispatcher.userSessionTracker,
                    true
                )
            val notify = mediationRequest.isRequestFromAdObject.not()
            bannerEventDispatcher.autoRequestController.stopRetry(
                id, false
            )
            if (notify) {
                bannerEventDispatcher.apply {
                    listenerHandler.bannerListener.get()?.onShow(id.toString(), impressionData)
                    secondaryListenerHandler.bannerListenerFallback.get()
                        ?.onShow(id.toString(), impressionData)
                }
            }
        }

        /**
         * Fires when the first-click future completes. Neither the clicked value nor the error is
         * read, so listeners get onClick unless the request was cancelled.
         */
        private fun onClickResult(
            mediationRequest: MediationRequest,
            bannerEventDispatcher: BannerEventDispatcher,
            id: Int,
            clicked: Boolean?,
            ignoredError: Throwable?
        ) {
            if (mediationRequest.isCancelled) {
                return
            }

            bannerEventDispatcher.apply {
                listenerHandler.bannerListener.get()?.onClick(id.toString())
                secondaryListenerHandler.bannerListenerFallback.get()?.onClick(id.toString())
            }
        }

        /**
         * Called only from the MediationRequestInfo branch of onEvent, so the cast matches the
         * event. It reports the sort order as the id together with the mediation request id.
         */
        private fun notifyRequestStart(bannerEventDispatcher: BannerEventDispatcher, bannerEvent: AdConfig2) {
            val id = bannerEvent.sortOrder
            val requestId = (bannerEvent as MediationRequestInfo).mediationRequest.requestId

            bannerEventDispatcher.apply {
                listenerHandler.bannerListener.get()
                    ?.onRequestStart(id.toString(), requestId)
                secondaryListenerHandler.bannerListenerFallback.get()
                    ?.onRequestStart(id.toString(), requestId)
            }
        }

        /**
         * Called only from the AdDisplayRequest branch. It turns the display result's message and
         * fetch failure into a BannerError and sends it through notifyError, which stops retries
         * even when listeners are not told.
         */
        private fun onDisplayError(bannerEventDispatcher: BannerEventDispatcher, bannerEvent: AdConfig2) {
            val id = bannerEvent.sortOrder
            val displayError = bannerEvent as AdDisplayRequest
            val result = displayError.displayResult
            val notify = displayError.mediationRequest.isRequestFromAdObject.not()
            bannerEventDispatcher.notifyError(
                id,
                BannerError(
                    result.errorMessage,
                    result.fetchFailure
                ),
                notify
            )
        }

        /**
         * Stops retries for the id and sends onShow to both listeners. Unlike
         * onImpressionStoreUpdated, it does not check whether the request came from an ad object.
         */
        private fun notifyShow(
            bannerEventDispatcher: BannerEventDispatcher,
            bannerEvent: AdConfig2,
            impressionData: ImpressionData
        ) {
            val id = bannerEvent.sortOrder
            bannerEventDispatcher.autoRequestController.stopRetry(id, false)
            bannerEventDispatcher.apply {
                listenerHandler.bannerListener.get()?.onShow(id.toString(), impressionData)
                secondaryListenerHandler.bannerListenerFallback.get()
                    ?.onShow(id.toString(), impressionData)
            }
        }
    }
}
