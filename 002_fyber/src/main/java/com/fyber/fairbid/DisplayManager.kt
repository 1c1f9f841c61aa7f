/*
 * Shows an ad for a placement, taking one of three routes. The first is the cached audit result
 * when its winning network still says it is ready. The second is a fallback result fetched on
 * demand. The third is the result of a fresh mediation run started by requestAd. All three routes
 * end in showPlacement, which wraps the result in a PlacementShowController and either calls the
 * winner's network adapter or starts the controller's own fallback. After an adapter show,
 * listeners on the placement's AdDisplay futures run on the shared executor. They publish display
 * results, store the impression in SQLite, add close timeouts, invalidate fills and start
 * auto-requests. The nested handler classes are function objects that call back into the manager's
 * private helpers, so they share its reporters, handlers and executor.
 */
package com.fyber.fairbid

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.ShowOptions
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.concurrency.addTimeout
import com.fyber.fairbid.common.concurrency.isTimeoutError
import com.fyber.fairbid.common.concurrency.withTimeout
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayFailureEvent
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.config.MediateEndpointHandler
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import java.util.Date
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class DisplayManager(
    executorService: ScheduledThreadPoolExecutor,
    private val adLifecycleEventStream: DisplayResultReporter,
    private val clockHelper: Utils.ClockHelper,
    private val analyticsReporter: MediationEventReporter,
    private val autoRequestController: AutoRequestController,
    private val mediationConfig: MediationConfig,
    private val impressionsStore: ImpressionsStore,
    private val placementsHandler: PlacementsHandler,
    private val expirationManager: ExpirableTracker,
    private val mediationManager: MediationManager,
    mediateEndpointHandler: MediateEndpointHandler,
    private val unavailabilityFallbackHandler: UnavailabilityFallbackHandler,
    private val onScreenAdTracker: OnScreenAdTracker,
) : ActivityLifecycleBase {

    /**
     * The pool is kept only through the ScheduledExecutorService interface; every future listener
     * and timeout registered below runs on this executor, not on the caller's thread.
     */
    private val executorService: ScheduledExecutorService = executorService

    /**
     * Created once per manager and wrapped in a fresh MediationCallbackAdapter on each showAd call
     * that has to fall back.
     */
    private val fallbackFunction = FallbackAttemptFunction(this)

    /**
     * Non-blocking entry point: shows the cached audit result if its winner is still ready,
     * otherwise asks the unavailability fallback handler, whose result, or null, ends in
     * onFallbackResult.
     */
    fun showAd(adType: Constants.AdType, placementId: Int, options: ShowOptions?) {
        // Taken before any lookup, so the age and latency reported later include the time spent on
        // the audit lookup and any fallback.
        val startTime = clockHelper.currentTimeMillis
        val nonBlockingPlacementRequest =
            placementsHandler.getAuditResultImmediately(adType, placementId)
        // A cached result is kept only when it has a winner and that winner's adapter still
        // reports ready; a result with no winner or a stale fill goes to the fallback branch, but
        // nonBlockingPlacementRequest is still passed on for failure reporting.
        val readyPlacementRequest = nonBlockingPlacementRequest?.takeIf { result ->
            result.winner?.let { isNetworkReady(it, adType, placementId) } ?: false
        }
        if (readyPlacementRequest != null) {
            // A null DisplayResultAction means nothing outside the display result reporter is told
            // the outcome of a direct show.
            showPlacement(readyPlacementRequest, startTime, options, null)
        } else {
            Logger.debug("DisplayManager - There is no fill available for ($adType, $placementId)")
            // Fallback attempts are forwarded to fallbackFunction, which holds this manager.
            val fallbackAttemptListener = MediationCallbackAdapter(fallbackFunction)
            val resultHandler = ResultHandler { fallbackResult ->
                onFallbackResult(startTime, options, placementId, nonBlockingPlacementRequest, adType, fallbackResult)
            }
            // The placement must exist and match the requested type, e.g. asking to show an
            // INTERSTITIAL for a banner placement id yields null and goes straight to the failure
            // path.
            val placement = unavailabilityFallbackHandler.placementsHandler.getPlacementForId(placementId)
                .takeUnless { it == Placement.DUMMY_PLACEMENT || it.adType != adType }
            if (placement != null) {
                val defaultAdUnit = placement.defaultAdUnit
                // When the default ad unit has no fallback_mode_on_show entry, the mode is NONE.
                val fallbackModeOnShow = defaultAdUnit.configuration.get("fallback_mode_on_show", FallbackMode.NONE)
                // The order of fallbacks to try depends on the mode's position in FallbackMode
                val fallbackModes: List<FallbackMode> = when (fallbackModeOnShow.ordinal) {
                    0 -> listOf(FallbackMode.WATERFALL, FallbackMode.EXCHANGE)
                    1 -> listOf(FallbackMode.EXCHANGE, FallbackMode.WATERFALL)
                    2 -> emptyList()
                    3 -> listOf(FallbackMode.PRICE)
                    4 -> emptyList()
                    else -> throw NoWhenBranchMatchedException()
                }
                // The handler is given the same startTime so a fallback show reports latency from
                // the original showAd call; its outcome arrives through resultHandler.
                unavailabilityFallbackHandler.attemptFallback(
                    startTime,
                    placement,
                    defaultAdUnit,
                    fallbackModes,
                    fallbackAttemptListener,
                    resultHandler
                )
            } else {
                // Called synchronously with null, so a missing or mistyped placement is reported
                // as a failure before showAd returns.
                resultHandler.onResult(null)
            }
        }
    }

    /**
     * Final step of showAd: a fallback result is shown like a cached one; otherwise the failure is
     * published and two analytics events are sent.
     */
    private fun onFallbackResult(
        startTime: Long,
        options: ShowOptions?,
        placementId: Int,
        auditResult: PlacementRequestResult?,
        adType: Constants.AdType,
        fallbackResult: PlacementRequestResult?
    ) {
        if (fallbackResult != null) {
            showPlacement(fallbackResult, startTime, options, null)
            return
        }
        // This second lookup does not check the ad type, so an existing placement of another type
        // is reported as "no fill" rather than as missing.
        val placement = placementsHandler.getPlacementForId(placementId)
            .takeUnless { it == Placement.DUMMY_PLACEMENT }
        val errorMessage = if (placement == null) "Placement does not exist" else "There's no fill for ths placement"
        Logger.error(errorMessage)
        // Every failure here is published as NOT_READY with RequestFailure.UNAVAILABLE; only the
        // message differs.
        val displayResult = DisplayResult(
            DisplayResult.Error(DisplayResult.ErrorType.NOT_READY, errorMessage, RequestFailure.UNAVAILABLE)
        )
        // With no audit result, a new MediationRequest is built from the type and id so the
        // reporter and events still carry both.
        val request = auditResult?.mediationRequest ?: MediationRequest(adType, placementId)
        displayResultReporter().publishDisplayResult(displayResult, request, auditResult, placement)
        // SHOW_ATTEMPT is sent first and SHOW_FAILURE_NO_FILL second, so a failed show still
        // appears as an attempt followed by its failure.
        analyticsReporter.withPlacement(
            analyticsReporter.eventFactory.create(SdkEventCode.SHOW_ATTEMPT),
            request.adType,
            request.placementId
        ).apply {
            requestInfo = MediationEventReporter.toRequestInfo(request)
            analyticsReporter.eventSender.send(this, false)
        }
        val mediationSessionId = request.mediationSessionId
        analyticsReporter.withPlacement(
            analyticsReporter.eventFactory.create(SdkEventCode.SHOW_FAILURE_NO_FILL),
            adType,
            placementId
        ).apply {
            // The session id comes from the same request, so it is the audit result's session when
            // there was one.
            requestInfo = AdRequestOptions(null, mediationSessionId, AdTypeMapper.fromAdType(adType), placementId)
            analyticsReporter.eventSender.send(this, false)
        }
    }

    /**
     * Common show path for cached, fallback and mediated results; displayResultAction is non-null
     * only when called from listenForMediationResult.
     */
    fun showPlacement(
        placementRequestResult: PlacementRequestResult,
        startTime: Long,
        options: ShowOptions?,
        displayResultAction: DisplayResultAction?
    ) {
        val placementId = placementRequestResult.placementId
        val adType = placementRequestResult.adType
        // The controller is built before the concurrency check because the failure event reads age
        // and latency from it.
        val placementShow = PlacementShowController(
            placementRequestResult,
            startTime,
            clockHelper,
            executorService,
            options,
        )

        // Only full-screen types are blocked by another ad on screen; the tracker returns the
        // other placement id and a message, or null when the screen is free.
        if (adType.isFullScreenAd) {
            onScreenAdTracker.onScreenFullscreenPlacementId()?.let { (concurrentPlacementId, errorMessage) ->
                val age = startTime - placementShow.placementRequestResult.timestamp
                val event = analyticsReporter.withPlacement(
                    analyticsReporter.eventFactory.create(SdkEventCode.SHOW_FAILURE_CONCURRENT_AD_SHOWN),
                    placementShow.placementRequestResult.adType,
                    placementShow.placementRequestResult.placementId
                )
                MediationEventReporter.addAgeAndLatency(event, placementShow).details.put("age", age)
                event.details.put("concurrent_placement_id", concurrentPlacementId)
                event.details.put("error_message", errorMessage)
                analyticsReporter.eventSender.send(event, false)
                val request = placementRequestResult.mediationRequest
                displayResultReporter().publishDisplayResult(
                    DisplayResult.CONCURRENT_AD_SHOWN,
                    request,
                    placementRequestResult,
                    placementRequestResult.placement
                )
                // Returning here skips removeCachedPlacement, so the cached result stays cached
                // after a concurrent-ad refusal.
                return
            }
        }

        // From here on the cached result is removed before any network show is attempted, whether
        // or not the show later succeeds.
        placementsHandler.removeCachedPlacement(placementId, adType)

        val request = placementRequestResult.mediationRequest

        Logger.info("DisplayManager - got placement request result")

        // Banners send no SHOW_ATTEMPT here.
        if (adType != Constants.AdType.BANNER) {
            analyticsReporter.withPlacement(
                analyticsReporter.eventFactory.create(SdkEventCode.SHOW_ATTEMPT),
                adType,
                placementId
            ).apply {
                requestInfo = MediationEventReporter.toRequestInfo(request)
                analyticsReporter.eventSender.send(this, false)
            }
        }

        // Per-type display_timeout, 10 when not configured; any type other than INTERSTITIAL or
        // REWARDED gets -1. The same value goes to attachNetworkDisplay, handleDisplay and
        // FallbackShowListener.
        val timeoutMillis = when (adType) {
            Constants.AdType.INTERSTITIAL -> {
                mediationConfig.sdkConfiguration.interstitial.get("display_timeout", 10)
            }

            Constants.AdType.REWARDED -> {
                mediationConfig.sdkConfiguration.rewarded.get("display_timeout", 10)
            }

            else -> -1
        }

        // This callback is invoked directly before the adapter show, and it is also handed to
        // handleDisplay and FallbackShowListener, so it can run for fallback shows too. For
        // refresh requests it skips SHOW_AD_INSTANCE_ATTEMPT but still clears the expiration
        // listener.
        val onShowStartedCallback = {
            // The ad is about to be shown - detach it from its expiration
            expirationManager.expirables[placementRequestResult.auctionData]?.expirationListener?.set(null)

            if (!request.isRefresh) {
                analyticsReporter.withPlacement(
                    analyticsReporter.eventFactory.create(SdkEventCode.SHOW_AD_INSTANCE_ATTEMPT),
                    placementShow.placementRequestResult.adType,
                    placementShow.placementRequestResult.placementId
                ).apply {
                    MediationEventReporter.addAgeAndLatency(this, placementShow)
                    MediationEventReporter.addShowSource(
                        this,
                        placementShow.showSource,
                        placementShow.placementRequestResult.resultSource
                    )
                    sessionInfo = MediationEventReporter.toSessionInfo(placementShow.auctionData)
                    analyticsReporter.eventSender.send(this, false)
                }
            }
        }

        // Reports each fallback show attempt with the fallback network, its fallback info and the
        // source that triggered it; the ecpm comes from the controller's networkResult, not from
        // fallbackNetwork.
        val onFallbackAttempt =
            { fallbackNetwork: NetworkModel, nextFallbackInfo: FallbackInfo, fallbackAttemptSource: PlacementShowController.ShowSource ->
                analyticsReporter.withPlacement(
                    analyticsReporter.eventFactory.create(SdkEventCode.SHOW_AD_FALLBACK_ATTEMPT),
                    placementShow.placementRequestResult.adType,
                    placementShow.placementRequestResult.placementId
                ).run {
                    requestInfo = MediationEventReporter.toRequestInfo(placementShow.placementRequestResult.mediationRequest)
                    networkInfo = MediationEventReporter.toNetworkInfo(fallbackNetwork)
                    MediationEventReporter.addShowSource(
                        this,
                        fallbackAttemptSource,
                        placementShow.placementRequestResult.resultSource
                    )
                    details.put("ecpm", MediationEventReporter.getEcpm(placementShow.networkResult))
                    sessionInfo = MediationEventReporter.toSessionInfo(nextFallbackInfo)
                    analyticsReporter.eventSender.send(this, false)
                }
            }

        // Built once per call, but run only on the winner path.
        val showAttemptHandler = ShowAttemptHandler(placementId, adType, this, displayResultAction, request, placementRequestResult, placementShow)

        // Example: controller start 2000 ms, result timestamp 500 ms, failure at 12000 ms gives a
        // timeout of 10000 and an age of 11500.
        val onShowFailOutOfTime = { showController: PlacementShowController,
                                    showError: DisplayResult ->
            val now = clockHelper.currentTimeMillis
            val timeout = now - showController.startTime
            val age = now - placementRequestResult.timestamp
            analyticsReporter.reportFailToShowRequestWinner(showController, timeout, age, showError.errorMessage)
        }

        // Shared by the direct show and the fallback path; it publishes the error and then
        // notifies displayResultAction.
        val showErrorHandler = ShowErrorHandler(placementId, adType, this, displayResultAction, request, placementRequestResult, placementShow)

        val winner = placementShow.placementRequestResult.winner
        if (winner != null) {
            Logger.info("PlacementShow - the placement request has a winner")
            val networkAdapter = winner.networkAdapter
                ?: throw IllegalStateException("PlacementShow - attempting to show an ad on a network that was not started successfully")

            // Runs before adapter.show, so the expiration listener is cleared before the network
            // starts displaying.
            onShowStartedCallback()
            Logger.info("PlacementShow - Winner - Network: " + networkAdapter.marketingName)
            Logger.info("PlacementShow - calling network show on adapter: " + networkAdapter.marketingName)

            val networkModel = winner.networkModel
            // The network display must be attached to the controller before handleDisplay so that
            // placementShow.placementAdDisplay, used below, is tied to it.
            val networkAdDisplay = networkAdapter.show(networkModel.adType, networkModel.instanceId, placementShow)
            placementShow.attachNetworkDisplay(networkModel, timeoutMillis, networkAdDisplay)
            placementShow.handleDisplay(networkAdDisplay, timeoutMillis, request,
                placementShow.showSource,
                onShowStartedCallback,
                onShowFailOutOfTime,
                onFallbackAttempt,
                showErrorHandler
            )

            // Runs last, after attach and handleDisplay, so every listener it adds targets the
            // placement display that is already wired to the network display.
            showAttemptHandler(placementShow.placementAdDisplay, networkAdDisplay, winner)
        } else if (!request.isCancelled) {
            Logger.debug("PlacementShow - The placement request winner cannot be shown, trying to fallback...")
            // The fallback show reuses the same timeout, start callback and error handler as a
            // direct show; ShowAttemptHandler is not run on this path.
            placementShow.showFallback(
                placementShow.fallbackOptions,
                request,
                onFallbackAttempt,
                FallbackShowListener(
                    placementShow,
                    timeoutMillis,
                    onShowStartedCallback,
                    null,
                    showErrorHandler
                )
            )
        }
    }

    /**
     * Starts a mediation run and shows its result once the future completes; this method returns
     * before anything is shown.
     */
    override fun requestAd(
        request: MediationRequest,
        onDisplayResultAction: DisplayResultAction,
        onErrorAction: ErrorAction,
        autoRequestBannerAction: BannerView2.BannerDisplayHandler
    ) {
        val startTime = clockHelper.currentTimeMillis
        // The future returned by startMediation is passed straight in, so its completion drives
        // the rest of the flow.
        listenForMediationResult(
            request,
            mediationManager.startMediation(request, autoRequestBannerAction, null),
            onDisplayResultAction,
            onErrorAction,
            startTime
        )
    }

    /**
     * Listener on the mediation future, run on executorService: an error is reported to
     * onErrorAction and the reporter, and a result is passed to showPlacement with
     * onDisplayResultAction.
     */
    private fun listenForMediationResult(request: MediationRequest,
                                         mediationRequestFuture: SettableFuture<PlacementRequestResult>,
                                         onDisplayResultAction: DisplayResultAction,
                                         onErrorAction: ErrorAction, startTime: Long) {
        mediationRequestFuture.addListener(
            SettableFuture.Listener<PlacementRequestResult> { placementRequestResult, error ->
                if (error != null) {
                    Logger.error("DisplayManager - Mediation Failed", error)
                    onErrorAction.onError(error)
                    // A throwable without a message is reported as "Unknown".
                    val errorMessage = error.message ?: "Unknown"
                    val displayResult = DisplayResult(DisplayResult.Error(DisplayResult.ErrorType.REQUEST_ERROR, errorMessage, RequestFailure.UNKNOWN))
                    // Published with a null result and placement, because mediation produced
                    // neither.
                    displayResultReporter().publishDisplayResult(displayResult, request, null, null)
                    analyticsReporter.withPlacement(
                        analyticsReporter.eventFactory.create(SdkEventCode.SHOW_ATTEMPT),
                        request.adType,
                        request.placementId
                    ).apply {
                        requestInfo = MediationEventReporter.toRequestInfo(request)
                        analyticsReporter.eventSender.send(this, false)
                    }
                }

                // The error branch does not return, so this check for a result runs independently
                // of it.
                placementRequestResult?.let { showPlacement(it, startTime, null, onDisplayResultAction) }
            }, executorService)
    }

    /**
     * A null adapter compares as not equal to true, so a fill whose adapter is missing counts as
     * not ready.
     */
    fun isNetworkReady(networkResult: NetworkResult, adType: Constants.AdType, placementId: Int): Boolean {
        Logger.debug("DisplayManager - there is a fill for ($adType, $placementId) from ${networkResult.networkAdapter?.marketingName} - checking its current availability")
        val adapter = networkResult.networkAdapter
        val isValid = adapter?.isReady(adType, networkResult.networkModel.instanceId) == true
        val validityString = if (isValid) "valid" else "not valid anymore"
        Logger.debug("DisplayManager - the fill for  ($adType, $placementId) from ${networkResult.networkAdapter?.marketingName} - is " + validityString)
        return isValid
    }

    /**
     * Every display result goes through this one reporter.
     */
    private fun displayResultReporter() = adLifecycleEventStream

    /**
     * False only for a banner refresh; that case is kept out of the reporter in ShowErrorHandler.
     */
    private fun isNotBannerRefresh(
        request: MediationRequest,
        adType: Constants.AdType
    ) = !(request.isRefresh && adType == Constants.AdType.BANNER)

    /**
     * True only for a NO_FILL failure on a non-banner type, which is reported as
     * SHOW_FAILURE_NO_FILL.
     */
    private fun isNoFillNonBanner(
        error: DisplayResult,
        adType: Constants.AdType
    ) = error.fetchFailure == RequestFailure.NO_FILL && adType != Constants.AdType.BANNER

    /**
     * Once the ad is actually displayed, this records the impression and, for a refreshed banner,
     * sends BANNER_REFRESH_SUCCESS. A display value of false or null does nothing.
     */
    private fun listenForAdDisplayed(
        placementAdDisplay: AdDisplay,
        winner: NetworkResult,
        placementId: Int,
        request: MediationRequest,
        adType: Constants.AdType,
        placementRequestResult: PlacementRequestResult
    ) {
        placementAdDisplay.adDisplayedListener.addListener(
            SettableFuture.Listener<Boolean> { displayed, _ ->
                if (displayed == true) {
                    val winnerModel = winner.networkModel
                    val adUnitId = winnerModel.adUnitId
                    val networkId = winnerModel.networkId
                    // The lock on impressionsStore keeps concurrent display listeners from writing
                    // at the same time; the block's value is the inserted row id, or -1 on
                    // failure.
                    val insertedRowId: Long = synchronized(impressionsStore) {
                        var database: SQLiteDatabase? = null
                        try {
                            // Requires dbHelper to be a SQLiteOpenHelper; any other type throws
                            // ClassCastException, which the RuntimeException branch catches.
                            val writableDatabase = (impressionsStore.dbHelper as SQLiteOpenHelper).writableDatabase
                            database = writableDatabase
                            val values = ContentValues()
                            values.put("placement_id", placementId)
                            values.put("ad_unit_id", adUnitId)
                            values.put("network_id", networkId)
                            // Stored in whole seconds: 12_345 ms becomes 12.
                            values.put("timestamp", Date().time / 1000L)
                            // SQLiteDatabase.insert returns the new row id, or -1 when the insert
                            // fails without throwing.
                            writableDatabase.insert("past_impressions", null, values)
                        } catch (e: SQLiteException) {
                            Logger.error("SQLiteException when inserting in the database", e)
                            -1L
                        } catch (e: RuntimeException) {
                            Logger.error("RuntimeException when inserting in the database", e)
                            -1L
                        } finally {
                            // The database is closed after every insert, even a failed one; it
                            // stays null, and is not closed, if writableDatabase itself threw.
                            database?.close()
                        }
                    }
                    // Marked updated only for a positive row id, so both -1 results count as not
                    // stored.
                    request.setImpressionStoreUpdated(insertedRowId > 0L)

                    if (request.isRefresh && Constants.AdType.BANNER == adType) {
                        analyticsReporter.withPlacement(
                            analyticsReporter.eventFactory.create(SdkEventCode.BANNER_REFRESH_SUCCESS),
                            request.adType,
                            request.placementId
                        ).apply {
                            requestInfo = MediationEventReporter.toRequestInfo(request)
                            networkInfo = MediationEventReporter.toNetworkInfo(winner.networkModel)
                            sessionInfo = MediationEventReporter.toSessionInfo(placementRequestResult.auctionData)
                            details.put("refresh_interval", request.bannerRefreshInterval)
                            details.put("ecpm", MediationEventReporter.getEcpm(winner))
                            details.put("user_id", analyticsReporter.user.userId)
                            val fallback = placementRequestResult.resultSource
                            // A null result source is reported as no fallback, with null name and
                            // reason.
                            details.put("fallback", fallback?.isFallback ?: false)
                            details.put("fallback_name", fallback?.reason)
                            details.put("fallback_reason", fallback?.fallbackReason?.triggerCode)
                            analyticsReporter.eventSender.send(this, false)
                        }
                    }
                }
            }, executorService)
    }

    /**
     * Used only for banners: it adds a 5-second first-event timeout and passes the first display
     * result to displayResultAction with the network display.
     */
    private fun listenForDisplayResult(
        placementAdDisplay: AdDisplay,
        networkAdDisplay: AdDisplay,
        displayResultAction: DisplayResultAction?,
        placementShow: PlacementShowController
    ) {
        listenForFirstEvent(placementAdDisplay)
        placementAdDisplay.displayEventStream.firstEventFuture.addListener(
            SettableFuture.Listener<DisplayResult> { result, _ ->
                if (result != null && displayResultAction != null) {
                    displayResultAction.onDisplayResult(result, placementShow, networkAdDisplay)
                }
            }, executorService)
    }

    /**
     * Runs once the show outcome is known: it adds a close timeout for shown full-screen ads,
     * invalidates fills and then handles close and auto-request for non-banners.
     */
    private fun listenForShowResult(
        placementsHandler: PlacementsHandler,
        request: MediationRequest,
        placementAdDisplay: AdDisplay,
        adType: Constants.AdType,
        placementId: Int
    ) {
        placementAdDisplay.showResultFuture().addListener(
            SettableFuture.Listener<Boolean> { shown, _ ->
                val success = shown == true

                if (success && adType.isFullScreenAd) {
                    // close_timeout is read in seconds, 300 when not configured; only shown
                    // full-screen ads get it.
                    val closeTimeout = when (adType) {
                        Constants.AdType.INTERSTITIAL -> mediationConfig.sdkConfiguration.interstitial.get("close_timeout", 300)
                        Constants.AdType.REWARDED -> mediationConfig.sdkConfiguration.rewarded.get("close_timeout", 300)
                        else -> -1
                    }.toLong()

                    Logger.debug("DisplayManager - " + adType.placementType + " ad was shown, adding a close timeout of " + closeTimeout + " seconds.")
                    placementAdDisplay.closeListener.addTimeout(executorService, closeTimeout, TimeUnit.SECONDS)
                }
                // Fills are invalidated whether or not the ad was shown, and the mediation manager
                // is told the same set later passed to listenForClose.
                val invalidatedFills = placementsHandler.removeInvalidatedFills(adType)
                mediationManager.onFillsInvalidated(invalidatedFills, adType)
                // Banners and test-suite requests get no close listener and no auto-request.
                if (adType != Constants.AdType.BANNER && !request.isTestSuiteRequest) {
                    listenForClose(placementAdDisplay, invalidatedFills, adType)
                    if (autoRequestController.isAutoRequestEnabled(placementId)) {
                        // After a successful show, the auto-request is queued to run through the
                        // on-screen tracker; after a failed show, it starts at once.
                        if (success) {
                            onScreenAdTracker.runOnAdOnScreen(AutoRequestTask(this, request))
                        } else {
                            mediationManager.startAutoRequest(request)
                        }
                    }
                }
            }, executorService)
    }

    private fun listenForClose(
        placementAdDisplay: AdDisplay,
        invalidatedFills: Set<Int>,
        adType: Constants.AdType
    ) {
        // Value and error are ignored: however the close listener completes, onAdClosed receives
        // the fills invalidated at show time.
        placementAdDisplay.closeListener.addListener(
            SettableFuture.Listener<Boolean> { _, _ ->
                mediationManager.onAdClosed(invalidatedFills, adType)
            }, executorService)
    }

    /**
     * Completes the display event stream with a TIMEOUT failure if no first event arrives within 5
     * seconds; a timely event or any other error adds nothing.
     */
    private fun listenForFirstEvent(placementAdDisplay: AdDisplay) {
        placementAdDisplay.displayEventStream.firstEventFuture
            .withTimeout(executorService, 5, TimeUnit.SECONDS)
            .addListener(SettableFuture.Listener<DisplayResult> { _, error ->
                if (isTimeoutError(error)) {
                    val timeoutError = DisplayResult.Error(DisplayResult.ErrorType.TIMEOUT, "An unknown error occurred - the ad failed to show", RequestFailure.INTERNAL)
                    val failureEvent = DisplayFailureEvent(timeoutError)
                    placementAdDisplay.displayEventStream.sendEvent(failureEvent)
                }
            }, executorService)
    }

    /**
     * Handles a failed show. The error is published unless this is a banner refresh, a non-banner
     * NO_FILL is reported, and then the caller's action is notified.
     */
    internal class ShowErrorHandler(
        private val placementId: Int,
        private val adType: Constants.AdType,
        private val displayManager: DisplayManager,
        private val onDisplayResultAction: DisplayResultAction?,
        private val mediationRequest: MediationRequest,
        private val placementRequestResult: PlacementRequestResult,
        private val placementShow: PlacementShowController
    ) : (DisplayResult) -> Unit {
        override fun invoke(error: DisplayResult) {
            if (displayManager.isNotBannerRefresh(mediationRequest, adType)) {
                // Publishes the controller's current result, which can differ from
                // placementRequestResult after a fallback.
                val shownRequestResult = placementShow.placementRequestResult
                val placement = shownRequestResult.placement
                val displayResultReporter = displayManager.displayResultReporter()
                displayResultReporter.publishDisplayResult(error,
                    mediationRequest, shownRequestResult, placement)
            }

            if (displayManager.isNoFillNonBanner(error, adType)) {
                val sessionId = placementRequestResult.mediationRequest.mediationSessionId
                val analyticsReporter = displayManager.analyticsReporter
                analyticsReporter.withPlacement(
                    analyticsReporter.eventFactory.create(SdkEventCode.SHOW_FAILURE_NO_FILL),
                    adType,
                    placementId
                ).apply {
                    requestInfo = AdRequestOptions(null, sessionId, AdTypeMapper.fromAdType(adType), placementId)
                    analyticsReporter.eventSender.send(this, false)
                }
            }
            onDisplayResultAction?.let {
                // Built fresh with no settings so the action always receives a non-null display
                // object alongside the error.
                val displayNoFill = AdDisplay.newBuilder().build()
                it.onDisplayResult(error, placementShow, displayNoFill)
            }
        }
    }

    /**
     * Runs after a network show starts. For banners it forwards the display result first, then
     * sends a PlacementShowRequest on the reporter's event stream, then attaches the show-result
     * and ad-displayed listeners.
     */
    private class ShowAttemptHandler(
        private val placementId: Int,
        private val adType: Constants.AdType,
        private val displayManager: DisplayManager,
        private val onDisplayResultAction: DisplayResultAction?,
        private val mediationRequest: MediationRequest,
        private val placementRequestResult: PlacementRequestResult,
        private val placementShow: PlacementShowController
    ) : (PlacementShowController.PlacementAdDisplay, AdDisplay, NetworkResult) -> Unit {

        override fun invoke(placementAdDisplay: PlacementShowController.PlacementAdDisplay, networkAdDisplay: AdDisplay, winner: NetworkResult) {
            if (adType == Constants.AdType.BANNER) {
                displayManager.listenForDisplayResult(placementAdDisplay,
                    networkAdDisplay,
                    onDisplayResultAction,
                    placementShow
                )
            }

            val displayResultReporter = displayManager.displayResultReporter()
            val placementShowRequest = PlacementShowRequest(placementShow, placementAdDisplay)
            // The event is sent before the show-result and displayed listeners are attached below.
            displayResultReporter.eventStream.sendEvent(placementShowRequest)
            displayManager.listenForShowResult(displayManager.placementsHandler,
                mediationRequest, placementAdDisplay, adType, placementId)
            displayManager.listenForAdDisplayed(placementAdDisplay,
                winner, placementId, mediationRequest, adType, placementRequestResult)
        }
    }

    /**
     * Turns the four-argument function held by the manager into a FallbackAttemptListener for the
     * unavailability fallback handler, passing every argument through unchanged.
     */
    private class MediationCallbackAdapter(
        private val fallback: (
            NetworkModel,
            MediationRequest,
            FallbackInfo,
            PlacementRequestResult.ResultSource?
        ) -> Unit,
    ) : FallbackAttemptListener {
        override fun invokeFallback(
            model: NetworkModel,
            request: MediationRequest,
            auctionData: FallbackInfo,
            resultSource: PlacementRequestResult.ResultSource?,
        ) = fallback(model, request, auctionData, resultSource)
    }
}
