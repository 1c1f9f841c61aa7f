/*
 * Shows mediated ads for a placement and reports what happens along the way. showAd checks the
 * cached request result and whether the winning adapter is ready; if it is not, it asks the
 * unavailability fallback handler for a new result. observeMediationResult does the same work once
 * a mediation future completes. Both paths end in showWithRequestResult, which builds a
 * ShowFallbackController, shows the ad on the winner or falls back, and wires callbacks that send
 * analytics and placement events. Listeners on the display futures then record impressions,
 * invalidate fills, apply close timeouts and start the next automatic request, all on the shared
 * scheduled executor.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.ShowOptions
import com.fyber.fairbid.MediationEventReporter.Companion.parseIaHeaders
import com.fyber.fairbid.MediationEventReporter.Companion.toNetworkInfo
import com.fyber.fairbid.common.concurrency.FutureBinder
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.BannerDisplayResult
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.MediationManager
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.abstr.FetchCacheKeyPlacementIdProvider
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Keeps no mutable fields of its own. State for a single show lives in the ShowFallbackController
 * and the closures that showWithRequestResult creates, and shared services come in through the
 * constructor.
 */
internal class DisplayManager2(
    private val executor: ScheduledThreadPoolExecutor,
    private val adLifecycleEventStream: PlacementEventDispatcher,
    val clockHelper: Utils.ClockHelper,
    private val analyticsReporter: MediationEventReporter,
    private val autoRequestController: AutoRequestController,
    private val mediationConfig: MediationConfig,
    private val impressionsStore: ImpressionsStore,
    private val placementsHandler: PlacementsHandler,
    private val expirationManager: ExpirableRegistry,
    val mediationManager: MediationProvider,
    mediateEndpointHandler: SdkInitializer,
    private val unavailabilityFallbackHandler: UnavailabilityFallbackHandler,
    private val onScreenAdTracker: OnScreenAdTracker,
    private val placementIdProvider: FetchCacheKeyPlacementIdProvider
) : DisplayManager {

    /**
     * Handed to the unavailability fallback handler in showAd. It receives the network model,
     * request, pricing and fallback event of a fallback winner and reports them through
     * reportFallbackWinner.
     */
    private val onFallbackWinner: (NetworkModel, MediationRequest, AuctionData, FallbackEvent) -> Unit =
        { networkModel, mediationRequest, auctionData, winnerSource ->
            reportFallbackWinner(networkModel, mediationRequest, auctionData, winnerSource)
        }

    /**
     * Starts an automatic mediation request for the placement. When shouldQueue is true, the
     * request is wrapped in a block given to onScreenAdTracker.runOnAdOnScreen, which decides when
     * it runs; otherwise it starts at once. onShowFinished passes whether the ad was shown as
     * shouldQueue.
     */
    override fun requestOrQueueMediation(request: MediationRequest, shouldQueue: Boolean) {
        if (shouldQueue) {
            onScreenAdTracker.runOnAdOnScreen {
                (mediationManager as MediationManager).requestAutomatic(request)
            }
        } else {
            (mediationManager as MediationManager).requestAutomatic(request)
        }
    }

    /**
     * Shows the placement request result once mediation completes, or reports the failure
     * if mediation failed.
     */
    fun observeMediationResult(
        mediationRequest: MediationRequest,
        mediationResult: SettableFuture<PlacementRequestResult>,
        displayResultListener: DisplayResultListener?,
        mediationErrorListener: RequestErrorCallback,
        timestamp: Long
    ) {
        // The listener runs on the executor. The error branch and the show branch are checked
        // separately. A completion with a throwable and no result only reports, and one with a
        // result and no throwable only shows.
        mediationResult.addListener({ result, throwable ->
            if (throwable != null) {
                Logger.error("DisplayManager - Mediation Failed", throwable)
                mediationErrorListener.onRequestFailed(throwable)
                // The placement event carries a REQUEST_ERROR with the throwable's message, or
                // "Unknown" when it has none. It has no placement or request result because
                // mediation produced neither.
                adLifecycleEventStream.send(
                    mediationRequest,
                    DisplayResult(
                        DisplayResult.Error(
                            DisplayResult.ErrorType.REQUEST_ERROR,
                            throwable.message ?: "Unknown",
                            RequestFailure.UNKNOWN
                        )
                    ),
                    null,
                    null
                )
                // The adapter event is reported after the placement event, using the ad type and
                // placement id held by the request.
                analyticsReporter.reportShowAttempt(
                    mediationRequest.adType,
                    mediationRequest.placementId,
                    mediationRequest
                )
            }
            if (result != null) {
                // Shown with null options because this path starts from a mediation future, not
                // from showAd. The caller's timestamp is later used when the concurrent-ad
                // event computes its age.
                showWithRequestResult(result, timestamp, null, displayResultListener)
            }
        }, executor)
    }

    /**
     * Shows one placement request result. It refuses if another full-screen ad is on screen.
     * Otherwise it removes the cached placement, reports the attempt, shows on the request winner
     * or falls back, and wires all follow-up observers. requestResult must be a
     * PlacementRequestResultImpl, or the cast throws ClassCastException.
     */
    fun showWithRequestResult(
        requestResult: PlacementRequestResult,
        timestamp: Long,
        options: ShowOptions?,
        displayResultListener: DisplayResultListener?
    ) {
        val requestResultImpl = requestResult as PlacementRequestResultImpl
        val placementId = requestResultImpl.placement.id
        val adType = requestResultImpl.placement.adType

        // One controller per show, shared by every callback below, so all events for this show
        // read the request result, ad type and placement id from the same object.
        val fallbackController = ShowFallbackController(
            requestResult,
            timestamp,
            clockHelper,
            executor,
            placementIdProvider,
            options
        )

        // Only full-screen types are checked for a concurrent ad; banners always continue past
        // this block.
        if (adType.isFullScreenAd) {
            // A non-null pair means another full-screen placement is on screen. Its first value is
            // that placement's id and its second an error message, and both are copied into the
            // event.
            onScreenAdTracker.onScreenFullscreenPlacementId()?.let {
                // Computed as the show timestamp minus the result's fallbackValue; for example,
                // 5000 and 2000 give 3000.
                val age = timestamp - requestResultImpl.fallbackValue
                val event = analyticsReporter.applyAutoRequestFlag(
                    analyticsReporter.eventFactory.createEvent(AnalyticsEventType.SHOW_FAILURE_CONCURRENT_AD_SHOWN),
                    fallbackController.adType,
                    fallbackController.placementId
                )
                // applyShowParams adds the show details of the controller, and the age is put
                // into the same customParams map that the next two lines extend.
                MediationEventReporter.applyShowParams(event, fallbackController).customParams.put("age", age)
                event.customParams.put("concurrent_placement_id", it.first)
                event.customParams.put("error_message", it.second)
                SenderUtils.submit(analyticsReporter.eventSender, event, "event", event, false)
                adLifecycleEventStream.send(
                    requestResultImpl.mediationRequest,
                    DisplayResult.CONCURRENT_FS_AD_ON_SCREEN,
                    requestResultImpl.placement,
                    requestResult
                )
                // Returns before removeCachedPlacement, so the cached result is left in place for
                // a later show.
                return
            }
        }

        // The cached placement is removed before the show starts, and nothing below puts it back
        // if the show fails.
        placementsHandler.removeCachedPlacement(placementId, adType)

        val mediationRequest = requestResultImpl.mediationRequest
        Logger.info("DisplayManager - got placement request result")

        // Banners are not reported here; every other type reports the adapter event once per show.
        if (adType != AdType.BANNER) {
            analyticsReporter.reportShowAttempt(adType, placementId, mediationRequest)
        }

        // The display timeout for rewarded and interstitial ads comes from per-type SDK
        // configuration, with a default of 10; every other type gets -1. The same value goes to
        // showOnNetwork, listenForDisplayEvents and attemptFallback.
        val timeout = when (adType) {
            AdType.REWARDED -> mediationConfig.sdkConfiguration.rewardedConfig().get(PARAM_DISPLAY_TIMEOUT, 10)
            AdType.INTERSTITIAL -> mediationConfig.sdkConfiguration.interstitialConfig().get(PARAM_DISPLAY_TIMEOUT, 10)
            else -> -1
        }

        // Runs just before the ad is shown, on the winner path and on the fallback path alike.
        val onWillShowAction: () -> Unit = {
            notifyWillShow(requestResult, mediationRequest, fallbackController)
        }
        // Reports each fallback the controller tries, with the network model, pricing and show
        // source it passes in.
        val onFallbackAttempt: (NetworkModel, AuctionData, AnalyticsEventName) -> Unit = { networkModel, auctionData, showSource ->
            reportFallbackAttempt(fallbackController, networkModel, auctionData, showSource)
        }
        // Invoked only on the winner path, after the controller has set up its placement display.
        val onShowAttemptAction: (WaitingAdDisplay, AdDisplay, NetworkResult) -> Unit =
            { placementAdDisplay, networkAdDisplay, winner ->
                onShowAttempt(
                    adType,
                    displayResultListener,
                    fallbackController,
                    mediationRequest,
                    placementId,
                    requestResult,
                    placementAdDisplay,
                    networkAdDisplay,
                    winner
                )
            }
        // Runs when the request winner fails to show; it reports the adapter error together with
        // the bid ages.
        val onFailToShowRequestWinnerAction: (ShowFallbackController, DisplayResult) -> Unit =
            { controller, displayResult ->
                onFailToShowRequestWinner(requestResult, controller, displayResult)
            }
        // Final error path of a show. It sends the placement event, reports no fill and notifies
        // the listener with an empty AdDisplay.
        val onShowErrorAction: (DisplayResult) -> Unit = { displayResult ->
            // Report placement event
            if (!mediationRequest.isRefresh || adType != AdType.BANNER) {
                // The placement event is skipped only for a refresh of a banner; every other
                // combination sends it, using the request result held by the controller.
                val showRequestResult = fallbackController.placementRequestResult
                adLifecycleEventStream.send(
                    mediationRequest,
                    displayResult,
                    (showRequestResult as PlacementRequestResultImpl).placement,
                    showRequestResult
                )
            }

            // Report no fill
            if (displayResult.fetchFailure == RequestFailure.NO_FILL &&
                adType != AdType.BANNER
            ) {
                // No fill is reported only when the failure is NO_FILL and the type is not a
                // banner.
                reportNoFillShowFailure(
                    requestResultImpl.mediationRequest.mediationSessionId,
                    adType,
                    placementId
                )
            }

            if (displayResultListener != null) {
                // The listener gets an empty AdDisplay because nothing was shown.
                displayResultListener.onRequestFinished(
                    displayResult,
                    fallbackController,
                    AdDisplay.newBuilder().build()
                )
            }
        }

        // A winner means the request had a fill, so the ad is shown on it and its events are
        // watched; fallbacks can follow through the callbacks. Without a winner, a fallback is
        // tried unless the request was cancelled. A cancelled request with no winner does nothing,
        // so no callback or listener fires.
        val winner = requestResultImpl.networkResult
        if (winner != null) {
            Logger.info("PlacementShow - the placement request has a winner")
            // showOnNetwork returns the network's AdDisplay. Its events are then handed to the
            // controller together with the winner source.
            val adDisplay = fallbackController.showOnNetwork(winner, placementId, timeout, onWillShowAction)
            fallbackController.listenForDisplayEvents(
                adDisplay,
                placementId,
                timeout,
                mediationRequest,
                fallbackController.winnerSource,
                onWillShowAction,
                onFailToShowRequestWinnerAction,
                onFallbackAttempt,
                onShowErrorAction
            )
            // placementAdDisplay is read from the controller after listenForDisplayEvents and is
            // the display that the observers in onShowAttempt watch.
            onShowAttemptAction(fallbackController.displayListeners, adDisplay, winner)
        } else if (!mediationRequest.isCancelled) {
            // Goes straight to the fallback path with the same callbacks and timeout as the winner
            // path.
            fallbackController.fallbackAfterWinnerFailure(
                mediationRequest,
                placementId,
                onWillShowAction,
                onFallbackAttempt,
                null,
                timeout,
                onShowErrorAction
            )
        }
    }

    /**
     * Registers the observers for a show that has started. Banners also get their first display
     * event forwarded to the listener, with a five-second timeout. Every type emits a
     * PlacementShowEvent and observes the show result and the displayed signal.
     */
    private fun onShowAttempt(
        adType: AdType,
        displayResultListener: DisplayResultListener?,
        fallbackController: ShowFallbackController,
        mediationRequest: MediationRequest,
        placementId: Int,
        requestResult: PlacementRequestResult,
        placementAdDisplay: WaitingAdDisplay,
        networkAdDisplay: AdDisplay,
        winner: NetworkResult
    ) {
        if (adType == AdType.BANNER) {
            observeFirstDisplayEvent(placementAdDisplay, networkAdDisplay, displayResultListener, fallbackController)
        }
        // The event pairs the controller with the placement display so that subscribers of the
        // placement stream can follow this show.
        adLifecycleEventStream.eventStream.sendEvent(PlacementShowEvent(fallbackController, placementAdDisplay))
        observeShowResult(placementsHandler, mediationRequest, placementAdDisplay, adType, placementId)
        observeAdDisplayed(placementAdDisplay, winner, placementId, mediationRequest, adType, requestResult)
    }

    /**
     * Reports a fallback-attempt event for a winner found by the unavailability fallback handler
     * in showAd. Unlike reportFallbackAttempt, it marks the show source as REQUEST_WINNER and
     * reads the eCPM from the network model itself.
     */
    private fun reportFallbackWinner(
        networkModel: NetworkModel,
        mediationRequest: MediationRequest,
        fallbackPricing: AuctionData,
        fallbackEvent: FallbackEvent
    ) {
        val event = analyticsReporter.applyAutoRequestFlag(
            analyticsReporter.eventFactory.createEvent(AnalyticsEventType.SHOW_AD_FALLBACK_ATTEMPT),
            mediationRequest.adType,
            mediationRequest.placementId
        )
        event.requestInfo = MediationEventReporter.buildRequestInfo(mediationRequest)
        event.networkInfo = networkModel.toNetworkInfo()
        MediationEventReporter.applyFallbackInfo(event, AnalyticsEventName.REQUEST_WINNER, fallbackEvent)
        event.customParams.put("ecpm", networkModel.ecpm)
        event.errorMetadata = fallbackPricing.parseIaHeaders()
        SenderUtils.submit(analyticsReporter.eventSender, event, "event", event, false)
    }

    /**
     * Reports the adapter error for a failed request winner with two ages: now minus the
     * controller's timeoutMillis, and now minus the result's fallbackValue. For now 10000,
     * timeoutMillis 4000 and fallbackValue 7000, the ages are 6000 and 3000.
     */
    private fun onFailToShowRequestWinner(
        requestResult: PlacementRequestResult,
        fallbackController: ShowFallbackController,
        displayResult: DisplayResult
    ) {
        val nowMillis = clockHelper.currentTimeMillis
        val ageOfBid = nowMillis - fallbackController.timeoutMillis
        val ageOfBidMillis = nowMillis - (requestResult as PlacementRequestResultImpl).fallbackValue
        analyticsReporter.reportShowFailError(
            fallbackController,
            ageOfBid,
            ageOfBidMillis,
            displayResult.errorMessage
        )
    }

    /**
     * Reports a fallback attempt made by the controller during a show. Request info and winner
     * source come from the controller's request result, and the eCPM from its current network
     * result.
     */
    private fun reportFallbackAttempt(
        fallbackController: ShowFallbackController,
        networkModel: NetworkModel,
        fallbackPricing: AuctionData,
        showSource: AnalyticsEventName
    ) {
        val event = analyticsReporter.applyAutoRequestFlag(
            analyticsReporter.eventFactory.createEvent(AnalyticsEventType.SHOW_AD_FALLBACK_ATTEMPT),
            fallbackController.adType,
            fallbackController.placementId
        )
        event.requestInfo = MediationEventReporter.buildRequestInfo(
            (fallbackController.placementRequestResult as PlacementRequestResultImpl).mediationRequest
        )
        event.networkInfo = networkModel.toNetworkInfo()
        MediationEventReporter.applyFallbackInfo(
            event,
            showSource,
            (fallbackController.placementRequestResult as PlacementRequestResultImpl).fetchState
        )
        event.customParams.put("ecpm", MediationEventReporter.extractEcpm(fallbackController.currentResult))
        event.errorMetadata = fallbackPricing.parseIaHeaders()
        SenderUtils.submit(analyticsReporter.eventSender, event, "event", event, false)
    }

    /**
     * Records an impression once the display reports that the ad was displayed; a false or null
     * value records nothing. For banner refreshes it also sends a refresh-success event.
     */
    private fun observeAdDisplayed(
        displayListeners: WaitingAdDisplay,
        winner: NetworkResult,
        placementId: Int,
        mediationRequest: MediationRequest,
        adType: AdType,
        requestResult: PlacementRequestResult
    ) {
        displayListeners.adDisplayedListener.addListener({ displayed, _ ->
            if (displayed == true) {
                val networkModel = winner.networkModel
                // The request is marked as having updated the impression store only when
                // recordImpression returns a value greater than zero.
                mediationRequest.setImpressionStoreUpdated(
                    impressionsStore.recordImpression(
                        placementId,
                        networkModel.adUnitId,
                        networkModel.networkId
                    ) > 0L
                )

                // Only banner refreshes send this event; first banner shows and full-screen types
                // stop after the impression.
                if (mediationRequest.isRefresh && AdType.BANNER == adType) {
                    val event = analyticsReporter.applyAutoRequestFlag(
                        analyticsReporter.eventFactory.createEvent(AnalyticsEventType.BANNER_REFRESH_SUCCESS),
                        mediationRequest.adType,
                        mediationRequest.placementId
                    )
                    event.requestInfo = MediationEventReporter.buildRequestInfo(mediationRequest)
                    event.networkInfo = winner.networkModel.toNetworkInfo()
                    val requestResultImpl = requestResult as PlacementRequestResultImpl
                    event.errorMetadata = requestResultImpl.fallbackPricing.parseIaHeaders()
                    event.customParams.put("refresh_interval", mediationRequest.bannerRefreshInterval)
                    event.customParams.put("ecpm", MediationEventReporter.extractEcpm(winner))
                    event.customParams.put("user_id", analyticsReporter.user.userId)
                    val winnerSource = requestResultImpl.fetchState
                    // With no winner source, the fallback flag is false and the fallback name and
                    // reason are null.
                    event.customParams.put("fallback", winnerSource?.isFallback ?: false)
                    event.customParams.put("fallback_name", winnerSource?.fallbackName)
                    event.customParams.put("fallback_reason", winnerSource?.fallbackReason?.description)
                    SenderUtils.submit(analyticsReporter.eventSender, event, "event", event, false)
                }
            }
        }, executor)
    }

    /**
     * When the close future completes, whether with a value or an error, the mediation manager is
     * told which fills were invalidated for the ad type.
     */
    private fun observeClose(display: AdDisplay, invalidatedFills: Set<Int>, adType: AdType) {
        display.closeListener.addListener({ _, _ ->
            (mediationManager as MediationManager).autoRequestInvalidatedFills(invalidatedFills, adType)
        }, executor)
    }

    /**
     * Passes the first display event to the listener, with a timeout on that event.
     */
    private fun observeFirstDisplayEvent(
        displayListeners: WaitingAdDisplay,
        networkWinner: AdDisplay,
        displayResultListener: DisplayResultListener?,
        fallbackController: ShowFallbackController
    ) {
        // Started first, so that if no event arrives within the timeout, onDisplayTimeout can push
        // a TIMEOUT result into the same stream this listener reads.
        startFirstEventTimeout(displayListeners)
        displayListeners.displayEventStream.firstEventFuture.addListener({ result, _ ->
            notifyDisplayResult(
                result,
                displayResultListener,
                fallbackController,
                networkWinner
            )
        }, executor)
    }

    /**
     * Nothing is forwarded when the first-event future yields no result or when there is no
     * listener.
     */
    private fun notifyDisplayResult(
        displayResult: DisplayResult?,
        displayResultListener: DisplayResultListener?,
        fallbackController: ShowFallbackController,
        networkWinner: AdDisplay
    ) {
        if (displayResult != null && displayResultListener != null) {
            displayResultListener.onRequestFinished(displayResult, fallbackController, networkWinner)
        }
    }

    /**
     * Wraps firstEventFuture in FutureBinder.withTimeout with a fixed five seconds; how that wrapper
     * completes decides whether a timeout result is sent.
     */
    private fun startFirstEventTimeout(displayListeners: WaitingAdDisplay) {
        val timeout = 5L
        FutureBinder.withTimeout(
            displayListeners.displayEventStream.firstEventFuture,
            executor,
            timeout,
            TimeUnit.SECONDS
        ).addListener({ _, throwable ->
            onDisplayTimeout(displayListeners, throwable)
        }, executor)
    }

    /**
     * Only a throwable that FutureBinder.isCancellation treats as a cancellation produces the TIMEOUT
     * banner result with an INTERNAL failure. A normal first event or any other error sends
     * nothing.
     */
    private fun onDisplayTimeout(adDisplay: AdDisplay, throwable: Throwable?) {
        if (FutureBinder.isCancellation(throwable)) {
            adDisplay.displayEventStream.sendEvent(
                BannerDisplayResult(
                    DisplayResult.Error(
                        DisplayResult.ErrorType.TIMEOUT,
                        "An unknown error occurred - the ad failed to show",
                        RequestFailure.INTERNAL
                    )
                )
            )
        }
    }

    private fun observeShowResult(
        placementsHandler: PlacementsHandler,
        mediationRequest: MediationRequest,
        displayListeners: WaitingAdDisplay,
        adType: AdType,
        placementId: Int
    ) {
        // The show-result listener runs on the executor and passes the raw Boolean, which may be
        // null, on to onShowFinished.
        displayListeners.showResultFuture().addListener({ shown, _ ->
            onShowFinished(
                displayListeners,
                adType,
                placementsHandler,
                mediationRequest,
                placementId,
                shown
            )
        }, executor)
    }

    /**
     * Once the show result is known: adds a close timeout to shown full-screen ads,
     * invalidates fills of the ad type and, for non-banner ads outside the test suite,
     * watches the close and requests again when auto-request is on.
     */
    private fun onShowFinished(
        display: AdDisplay,
        adType: AdType,
        placementsHandler: PlacementsHandler,
        mediationRequest: MediationRequest,
        placementId: Int,
        shown: Boolean?
    ) {
        // A null show result counts as not shown.
        val wasShown = true == shown
        if (wasShown) {
            if (adType.isFullScreenAd) {
                // Close timeout in seconds from per-type configuration, with a default of 300. For
                // example, a shown rewarded ad with no configured value has its close listener
                // timed out after 300 seconds.
                val closeTimeoutInSeconds = when (adType) {
                    AdType.REWARDED -> mediationConfig.sdkConfiguration.rewardedConfig().get(PARAM_CLOSE_TIMEOUT, 300)
                    AdType.INTERSTITIAL -> mediationConfig.sdkConfiguration.interstitialConfig().get(PARAM_CLOSE_TIMEOUT, 300)
                    else -> -1
                }
                val delay = closeTimeoutInSeconds.toLong()
                Logger.debug(
                    "DisplayManager - ${adType.placementType} ad was shown, " +
                            "adding a close timeout of $delay seconds."
                )
                FutureBinder.withTimeout(
                    display.closeListener,
                    executor,
                    delay,
                    TimeUnit.SECONDS
                )
            }
        }

        // Invalidated fills are removed whether or not the ad was shown, and the mediation manager
        // receives the same set.
        val invalidatedNetworks = placementsHandler.removeInvalidatedFills(adType)
        (mediationManager as MediationManager).sendInvalidatedFillEvents(
            invalidatedNetworks,
            adType
        )

        when {
            // Banners and test-suite requests stop here. Other types watch the close and, if
            // auto-request is on for the placement, request again. A shown ad passes true and so
            // queues the request through onScreenAdTracker; a failed show requests at once.
            adType != AdType.BANNER && !mediationRequest.isTestSuiteRequest -> {
                observeClose(display, invalidatedNetworks, adType)
                if (autoRequestController.isAutoRequestEnabled(placementId)) {
                    requestOrQueueMediation(mediationRequest, wasShown)
                }
            }
        }
    }

    /**
     * Called right before the ad is shown: clears the expiration of the fill and, unless the
     * request is a refresh, reports the show attempt.
     */
    private fun notifyWillShow(
        networkResult: PlacementRequestResult,
        mediationRequest: MediationRequest,
        fallbackController: ShowFallbackController
    ) {
        // The fetch result data is the key into the expiration map.
        val fetchKey = (networkResult as PlacementRequestResultImpl).fallbackPricing

        // The expiration entry's future is completed with null only when an entry exists for this
        // key.
        if (expirationManager.expirableCache[fetchKey] != null) {
            expirationManager.expirableCache[fetchKey]?.handle?.set(null)
        }

        // Refreshes skip the show-attempt event; the expiration is cleared either way.
        if (!mediationRequest.isRefresh) {
            val event = analyticsReporter.applyAutoRequestFlag(
                analyticsReporter.eventFactory.createEvent(AnalyticsEventType.SHOW_AD_INSTANCE_ATTEMPT),
                fallbackController.adType,
                fallbackController.placementId
            )
            MediationEventReporter.applyShowParams(event, fallbackController)
            MediationEventReporter.applyShowInfo(event, fallbackController)
            event.errorMetadata = fallbackController.fallbackBid.parseIaHeaders()
            SenderUtils.submit(analyticsReporter.eventSender, event, "event", event, false)
        }
    }

    /**
     * Sends a no-fill show failure. Its request info carries only the session id, the mapped ad
     * type and the placement id; the other fields are null.
     */
    private fun reportNoFillShowFailure(
        mediationSessionId: String?,
        adType: AdType,
        placementId: Int
    ) {
        val event = analyticsReporter.applyAutoRequestFlag(
            analyticsReporter.eventFactory.createEvent(AnalyticsEventType.SHOW_FAILURE_NO_FILL),
            adType,
            placementId
        )
        event.requestInfo = MediationRequestInfo(
            null,
            mediationSessionId,
            AdTypeMapper.toCode(adType),
            placementId,
            null,
            null
        )
        SenderUtils.submit(analyticsReporter.eventSender, event, "event", event, false)
    }

    /**
     * Entry point for showing a placement. A cached result is shown only if it has a network
     * result whose adapter reports ready for the instance and placement id; a missing adapter
     * counts as not ready. Otherwise the unavailability fallback handler is asked for a new
     * result, and fallbackCallback shows it or reports no fill.
     */
    override fun showAd(adType: AdType, placementId: Int, options: ShowOptions?) {
        // Read before any lookup, so the cached show, the fallback and the no-fill report all
        // share this start time.
        val requestTimestamp = clockHelper.currentTimeMillis
        val requestResult = placementsHandler.getAuditResultImmediately(adType, placementId)

        if (requestResult != null) {
            val networkResult = (requestResult as PlacementRequestResultImpl).networkResult
            val isAvailable = if (networkResult != null) {
                Logger.debug("DisplayManager - there is a fill for ($adType, $placementId) from ${networkResult.networkAdapter?.marketingName} - checking its current availability")
                // The placement id passed to the adapter comes from placementIdForSharedInstances,
                // not directly from the caller's placementId.
                val ready = networkResult.networkAdapter?.isReady(
                    adType,
                    networkResult.networkModel.instanceId,
                    placementIdProvider.placementIdForSharedInstances(networkResult.networkModel, placementId)
                ) == true
                Logger.debug("DisplayManager - the fill for  ($adType, $placementId) from ${networkResult.networkAdapter?.marketingName} - is ${if (ready) "valid" else "not valid anymore"}")
                ready
            } else {
                false
            }

            if (isAvailable) {
                showWithRequestResult(requestResult, requestTimestamp, options, null)
                return
            }
        }

        Logger.debug("DisplayManager - There is no fill available for ($adType, $placementId)")
        // Captures the cached result, possibly stale, so that the no-fill path can reuse its
        // mediation request.
        val fallbackCallback = FallbackCallback { newRequestResult ->
            showOrFailNoFill(
                requestTimestamp, options, placementId, requestResult, adType, newRequestResult
            )
        }

        // A dummy placement, or one registered for a different ad type, skips the fallback and
        // fails at once through the callback.
        val placement = unavailabilityFallbackHandler.placementsHandler.getPlacementForId(placementId)
            .takeIf { it != Placement.DUMMY_PLACEMENT && it.adType == adType }

        if (placement != null) {
            val defaultAdUnit = placement.defaultAdUnit
            val fallbackModeOnShow = defaultAdUnit.adUnitConfiguration.get(
                "fallback_mode_on_show",
                AdUnitConfigDefaults.FALLBACK_MODE_ON_SHOW
            )
            // Fallback modes to try, in order, for the configured fallback mode on show
            val exchangeFallbackModes: List<FallbackMode> = when (fallbackModeOnShow.ordinal) {
                // Ordinals 0 and 1 try waterfall and exchange in opposite orders, 3 tries only
                // price, and 2 and 4 try nothing, so the handler is called with an empty list.
                0 -> listOf(FallbackMode.WATERFALL, FallbackMode.EXCHANGE)
                1 -> listOf(FallbackMode.EXCHANGE, FallbackMode.WATERFALL)
                2 -> emptyList()
                3 -> listOf(FallbackMode.PRICE)
                4 -> emptyList()
                else -> throw NoWhenBranchMatchedException()
            }

            // The handler reports any fallback winner through onFallbackWinner and delivers its
            // outcome to fallbackCallback.
            unavailabilityFallbackHandler.runFallbackModes(
                requestTimestamp,
                placement,
                defaultAdUnit,
                exchangeFallbackModes,
                FunctionAdapterWrapper(onFallbackWinner),
                fallbackCallback
            )
        } else {
            // Goes straight to the no-fill report with no new result.
            fallbackCallback.onResult(null)
        }
    }

    /**
     * Shows the fallback's request result, or reports that the placement could not be shown.
     */
    private fun showOrFailNoFill(
        requestTimestamp: Long,
        options: ShowOptions?,
        placementId: Int,
        requestResult: PlacementRequestResult?,
        adType: AdType,
        newRequestResult: PlacementRequestResult?
    ) {
        // A new result from the fallback is shown with the original timestamp and options and no
        // listener.
        if (newRequestResult != null) {
            showWithRequestResult(newRequestResult, requestTimestamp, options, null)
        } else {
            // Unlike the lookup in showAd, this one ignores the ad type, so a placement of another
            // type gets the no-fill message rather than "Placement does not exist".
            val placement = placementsHandler.getPlacementForId(placementId)
                .takeIf { it != Placement.DUMMY_PLACEMENT }
            val errorMessage = when {
                placement == null -> "Placement does not exist"
                else -> "There's no fill for ths placement"
            }
            Logger.error(errorMessage)
            val displayResult = DisplayResult(
                DisplayResult.Error(
                    DisplayResult.ErrorType.NOT_READY,
                    errorMessage,
                    RequestFailure.UNAVAILABLE
                )
            )
            // If there was no cached result, a new MediationRequest is built for the ad type and
            // placement id.
            val mediationRequest = (requestResult as PlacementRequestResultImpl?)?.mediationRequest
                ?: MediationRequest(adType, placementId)
            // The failure is reported three ways: the placement event, the adapter event and the
            // no-fill analytics event.
            adLifecycleEventStream.send(mediationRequest, displayResult, placement, requestResult)
            analyticsReporter.reportShowAttempt(
                mediationRequest.adType,
                mediationRequest.placementId,
                mediationRequest
            )
            reportNoFillShowFailure(
                mediationRequest.mediationSessionId,
                adType,
                placementId
            )
        }
    }

    /**
     * Keys read from per-type SDK configuration for the display timeout and the close timeout.
     */
    private companion object {
        private const val PARAM_DISPLAY_TIMEOUT = "display_timeout"
        private const val PARAM_CLOSE_TIMEOUT = "close_timeout"
    }
}
