/*
 * Turns banner ad lifecycle events from the event stream into BannerListener callbacks and keeps
 * the auto-request state in step with them. onEvent drops non-banner events and routes each event
 * type to a dispatch helper on uiExecutorService. For show requests it first subscribes to the ad
 * display's result stream, its displayed future and its first click. Every dispatch helper reads
 * the primary listener through a weak reference and posts the callback to mainHandler, then calls
 * the fallback listener directly on the current thread. Error dispatch always schedules a new auto
 * request, while show dispatch disables auto request for the placement.
 */
package com.fyber.fairbid

import android.os.Handler

import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.session.UserSessionTracker

import kotlin.NoWhenBranchMatchedException

internal class BannerEventHandler(
        private val autoRequestController: AutoRequestController,
        private val uiExecutorService: HandlerExecutorService,
        private val mainHandler: Handler,
        private val listenerHandler: ListenerHandler,
        private val userSessionTracker: UserSessionTracker,
        private val bannerRetry: BannerRequestHandler
) : EventStream.EventListener<AdEvent> {

    /**
     * Holds the same ListenerHandler as listenerHandler; the dispatch helpers read
     * listenerWeakReference through one name and fallbackWeakReference through this one.
     */
    private val secondaryListenerHandler = listenerHandler

    override fun onEvent(event: AdEvent) {
        // takeIf yields null for any non-banner ad type, so the function returns before the when;
        // a banner event of a subtype not listed below reaches the else branch and throws.
        val bannerEvent = event.takeIf { it.adType == AdType.BANNER } ?: return

        when (bannerEvent) {
            is DisplayAdRequest -> {
                // A DisplayAdRequest is reported as an error built from its displayResult, run on
                // the UI executor rather than on the caller's thread.
                uiExecutorService.execute {
                    handleFailedEvent(bannerEvent)
                }
            }

            is AdShowRequest -> {
                handleAdShowLifecycle(bannerEvent)
            }

            is AdClosedEvent,
            is AdExpiredEvent -> {
                // ignore
            }

            is AdPausedEvent -> bannerEvent.apply {
                // Prefers impression data built from the attached show request; when adShowRequest
                // is null it falls back to the session's banner impression count, the placement id
                // as a string and this event's request id.
                val impressionData = adShowRequest?.let {
                    AdShowResultFactory.create(it, userSessionTracker, true)
                } ?: ImpressionDataImpl(
                        AdType.BANNER.placementType,
                        userSessionTracker.currentSession.impressionsFor(AdType.BANNER),
                        placementId.toString(),
                        requestId
                )

                // The show is dispatched as user-initiated, so listeners are notified whether or
                // not the request came from an ad object.
                uiExecutorService.execute {
                    handleShowEvent(event, impressionData)
                }
            }

            is AdFailedEvent -> {
                // Requests from an ad object get no callback here and leave auto request
                // untouched.
                if (!bannerEvent.mediationRequest.isRequestFromAdObject) {
                    uiExecutorService.execute {
                        handleRequestStartEvent(bannerEvent)
                    }

                    // Runs on the calling thread right after queuing the request-start callback,
                    // not inside the queued task.
                    autoRequestController.disableAutoRequest(bannerEvent.placementId)
                }
            }

            else -> throw NoWhenBranchMatchedException()
        }
    }

    private fun handleShowEvent(event: AdEvent, impressionData: ImpressionData) {
        dispatchShow(event.placementId, impressionData, true)
    }

    private fun handleFailedEvent(bannerEvent: DisplayAdRequest) {
        with(bannerEvent) {
            dispatchError(mediationRequest, displayResult.run {
                BannerError(errorMessage, fetchFailure)
            }, !mediationRequest.isRequestFromAdObject)
        }
    }

    private fun handleRequestStartEvent(event: AdFailedEvent) {
        dispatchRequestStart(event.placementId, event.mediationRequest.requestId)
    }

    private fun dispatchShow(
            placementId: Int,
            impressionData: ImpressionData,
            isUserInitiatedEvent: Boolean
    ) {
        // Disabling happens even when isUserInitiatedEvent is false, so an ad-object show still
        // stops auto request for the placement.
        autoRequestController.disableAutoRequest(placementId)

        if (isUserInitiatedEvent) {
            (listenerHandler.bannerListener.get() as? BannerListener)?.let {
                // The listener is resolved now but invoked later on the main thread; the lambda
                // holds it strongly until the post runs.
                mainHandler.post {
                    notifyShow(it, placementId, impressionData)
                }
            }
            (secondaryListenerHandler.bannerParallelListener.get() as? BannerListener)?.onShow(
                    placementId.toString(), impressionData
            )
        }
    }

    private fun handleAdShowLifecycle(bannerEvent: AdShowRequest) {
        val adDisplay = bannerEvent.adDisplay
        val request = bannerEvent.mediationRequest
        val placementId = bannerEvent.placementId
        val isRefresh = request.isRefresh
        val placementShow = bannerEvent.placementShow

        // Refreshes skip the display result stream, so a refreshed banner produces no load
        // callback and no display-result error.
        if (!isRefresh) {
            adDisplay.displayEventStream.subscribe(uiExecutorService) { displayResult ->
                handleDisplayResult(request, placementId, placementShow, bannerEvent, displayResult)
            }
        }

        // Registered for both first loads and refreshes; its callback runs on uiExecutorService.
        adDisplay.adDisplayedListener.addListener({ displayed, error ->
            handleDisplayFuture(request, placementId, isRefresh, bannerEvent, displayed, error)
        }, uiExecutorService)

        // Only the first click event is observed, so at most one click callback is sent per show
        // request.
        if (!request.isRequestFromAdObject) {
            adDisplay.clickEventStream.firstEventFuture
                    .addListener({ _, _ ->
                        handleClickFuture(request, placementId)
                    }, uiExecutorService)
        }
    }

    private fun handleDisplayResult(
            request: MediationRequest,
            placementId: Int,
            placementShow: ShowFallbackController,
            bannerEvent: AdShowRequest,
            displayResult: DisplayResult
    ) {
        // A cancelled request gets no callbacks and, since dispatchError is never reached, no auto
        // request is scheduled.
        if (request.isCancelled) {
            return
        }

        if (displayResult.isSuccess) {
            // Success alone is not enough: a load is reported only when the wrapper exists and
            // reports its view as available.
            if (displayResult.isSuccess &&
                displayResult.bannerWrapper?.isViewAvailable == true
            ) {
                if (!request.isRequestFromAdObject) {
                    dispatchLoad(placementId)
                }
            } else {
                // A success without a usable view becomes an UNKNOWN error unless the banner was
                // destroyed, in which case nothing is dispatched.
                if (!displayResult.wasBannerDestroyed) {
                    val networkName =
                        placementShow.let { it.currentNetworkModel?.name } ?: "[unknown]"
                    val errorMessage =
                        "Something unexpected happened - received  AdShowLifecycleEvent: $bannerEvent but there's no Banner View from $networkName to be attached on screen"
                    dispatchError(
                            request,
                            BannerError(errorMessage, RequestFailure.UNKNOWN),
                            !request.isRequestFromAdObject
                    )
                }
            }
        } else {
            // A failed display result passes its own message and fetch failure into the error.
            with(displayResult) {
                dispatchError(
                        request,
                        BannerError(errorMessage, fetchFailure),
                        !request.isRequestFromAdObject
                )
            }
        }
    }

    private fun handleClickFuture(
            request: MediationRequest,
            placementId: Int
    ) {
        // Cancelled requests suppress the click callback.
        if (request.isCancelled) {
            return
        }
        dispatchClick(placementId)
    }

    private fun handleDisplayFuture(
            request: MediationRequest,
            placementId: Int,
            isRefresh: Boolean,
            bannerEvent: AdShowRequest,
            displayed: Boolean?,
            error: Throwable?
    ) {
        if (request.isCancelled) {
            return
        }

        // displayed is nullable, and null takes the failure branch just like false. On success the
        // show is not reported yet; it is reported only once the request's impression store is
        // updated.
        if (displayed == true) {
            request.addImpressionStoreUpdatedListener({ _, _ ->
                handleImpressionStored(bannerEvent, placementId, request)
            }, uiExecutorService)
        } else {
            // For a refresh the failure is dropped, with no error callback and no auto request
            // scheduled.
            if (!isRefresh) {
                val errorMessage =
                    error?.message ?: "Unknown error while displaying banner - $placementId"
                dispatchError(
                        request,
                        BannerError(errorMessage, RequestFailure.UNKNOWN),
                        !request.isRequestFromAdObject
                )
            }
        }
    }

    private fun handleImpressionStored(
            bannerEvent: AdShowRequest,
            placementId: Int,
            request: MediationRequest
    ) {
        val impressionData =
            AdShowResultFactory.create(bannerEvent, userSessionTracker, true)
        // Marks the auto request as filled before the show dispatch disables it; for ad-object
        // requests no listener is called.
        autoRequestController.onAutoRequestFilled(placementId)

        dispatchShow(placementId, impressionData, !request.isRequestFromAdObject)
    }

    private fun dispatchRequestStart(placementId: Int, requestId: String) {
        (listenerHandler.bannerListener.get() as? BannerListener)?.let {
            mainHandler.post {
                notifyRequestStart(
                        it, placementId, requestId
                )
            }
        }
        (secondaryListenerHandler.bannerParallelListener.get() as? BannerListener)?.onRequestStart(
                placementId.toString(), requestId
        )
    }

    private fun dispatchLoad(placementId: Int) {
        (listenerHandler.bannerListener.get() as? BannerListener)?.let {
            mainHandler.post {
                notifyLoad(it, placementId)
            }
        }
        (secondaryListenerHandler.bannerParallelListener.get() as? BannerListener)?.onLoad(
                placementId.toString()
        )
    }

    private fun dispatchClick(placementId: Int) {
        (listenerHandler.bannerListener.get() as? BannerListener)?.let {
            mainHandler.post {
                notifyClick(it, placementId)
            }
        }
        (secondaryListenerHandler.bannerParallelListener.get() as? BannerListener)?.onClick(
                placementId.toString()
        )
    }

    private fun dispatchError(
            request: MediationRequest,
            error: BannerError,
            isUserInitiatedEvent: Boolean
    ) {
        // Scheduled before the isUserInitiatedEvent check and regardless of it, always with
        // overrideConfigSetting false and retrying through bannerRetry.
        autoRequestController.scheduleAutoRequest(
                bannerRetry, request, overrideConfigSetting = false
        )
        // The placement id comes from the request, not from an event.
        val placementId = request.placementId
        if (isUserInitiatedEvent) {
            (listenerHandler.bannerListener.get() as? BannerListener)?.let {
                mainHandler.post {
                    notifyError(it, placementId, error)
                }
            }
            (secondaryListenerHandler.bannerParallelListener.get() as? BannerListener)?.onError(
                    placementId.toString(), error
            )
        }
    }

    /**
     * Static helpers that convert the int placement id to the string form BannerListener takes;
     * they run inside mainHandler posts.
     */
    companion object {
        private fun notifyShow(
                it: BannerListener,
                placementId: Int,
                impressionData: ImpressionData
        ) {
            it.onShow(placementId.toString(), impressionData)
        }

        private fun notifyError(it: BannerListener, placementId: Int, error: BannerError) {
            it.onError(placementId.toString(), error)
        }

        private fun notifyClick(it: BannerListener, placementId: Int) {
            it.onClick(placementId.toString())
        }

        private fun notifyLoad(it: BannerListener, placementId: Int) {
            it.onLoad(placementId.toString())
        }

        private fun notifyRequestStart(it: BannerListener, placementId: Int, requestId: String) {
            it.onRequestStart(placementId.toString(), requestId)
        }
    }
}
