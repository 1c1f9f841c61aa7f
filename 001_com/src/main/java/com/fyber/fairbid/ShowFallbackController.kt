/*
 * Chooses and shows a backup ad when the ad that won a placement request cannot be displayed. A
 * caller shows the winner with showOnNetwork and then attaches listenForDisplayEvents. If the
 * winner's activity never starts, or its first display event is a failure,
 * fallbackAfterWinnerFailure walks the configured show fallback modes through tryFallbacks, one
 * mode at a time, moving on when a mode is disabled or has no fill. A fallback that is found
 * replaces currentResult, fallbackBid and winnerSource and is shown on its own adapter. The first
 * display that is observed is bound, only once, to the shared displayListeners.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.ShowOptions
import com.fyber.fairbid.common.concurrency.FutureBinder
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.abstr.FetchCacheKeyPlacementIdProvider
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import java.util.UUID
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.properties.Delegates

class ShowFallbackController(
    val placementRequestResult: PlacementRequestResult,
    val timeoutMillis: Long,
    val clockHelper: Utils.ClockHelper,
    val executor: ScheduledThreadPoolExecutor,
    val placementIdProvider: FetchCacheKeyPlacementIdProvider,
    val showOptions: ShowOptions?
) {
    /**
     * Shared listener target that callers can hold before any display exists. Only the first
     * AdDisplay passed to observeDisplay is bound to it, and a no-fill result is published on it
     * when no fallback exists.
     */
    internal val displayListeners = WaitingAdDisplay()
    /**
     * Set to the clock time whenever an observed display reports that the ad was shown. Both
     * listenForDisplayEvents and observeDisplay write it.
     */
    var showSuccessTimestamp: Long by Delegates.observable(0L) { _, _, _ -> }
    /**
     * Starts as REQUEST_WINNER and is overwritten with WATERFALL_FALLBACK or EXCHANGE_FALLBACK
     * when a fallback is chosen. The same value is then passed to the fallback attempt reporter.
     */
    var winnerSource = AnalyticsEventName.REQUEST_WINNER
    /**
     * Starts as the request's network result. tryFallbacks and checkExchangeFallback replace it
     * with the chosen fallback, so currentNetworkModel follows it.
     */
    var currentResult: NetworkResult? = (placementRequestResult as WaterfallRequestContext).networkResult
    /**
     * Starts as the request's fallback pricing. It is replaced with a fresh or auction-derived bid
     * when a fallback is picked.
     */
    var fallbackBid: BaseAdResponse? = (placementRequestResult as WaterfallRequestContext).fallbackPricing
    /**
     * Guards observeDisplay so that only one display is ever bound to displayListeners, even when
     * several listeners fire on executor threads.
     */
    val displayStarted = AtomicBoolean(false)
    /**
     * Mode order used when the on-show mode is PRICE. It is fixed once, from prices known when the
     * controller is created.
     */
    val pricingFallbackModes: List<FallbackMode>
    /**
     * Ordered modes that tryFallbacks walks after the request winner fails. It is read from the ad
     * unit configuration.
     */
    val fallbackModesOnShow: List<FallbackMode>

    init {
        val uid = UUID.randomUUID().toString()
        val waterfallResult = (placementRequestResult as WaterfallRequestContext).waterfallResult
        val auditResult = (placementRequestResult as WaterfallRequestContext).auditResult
        // Model of the audit's winning waterfall result, whose pricingValue is compared against
        // the exchange price. When it is null, the waterfall price counts as 0.0.
        val nm = auditResult?.networkResult?.networkModel
        // The exchange goes first when its price is at least the waterfall winner's one.
        // Without an exchange price only the waterfall is tried.
        val exchangePrice = waterfallResult?.price
        pricingFallbackModes = if (waterfallResult != null && exchangePrice != null) {
            // Example: an exchange price of 1.5 against a waterfall model priced 1.2 gives 0.3, so
            // EXCHANGE is tried before WATERFALL. A price of 1.0 against 1.4 gives -0.4, so
            // WATERFALL goes first.
            val thresholdWaterfallValue = exchangePrice.toDouble() - (nm?.pricingValue
                ?: 0.0)

            if (thresholdWaterfallValue >= 0.0) {
                listOf(
                    FallbackMode.EXCHANGE,
                    FallbackMode.WATERFALL
                )
            } else {
                listOf(
                    FallbackMode.WATERFALL,
                    FallbackMode.EXCHANGE
                )
            }
        } else {
            listOf(FallbackMode.WATERFALL)
        }
        // EXCHANGE or WATERFALL lists that mode first and the other second. PRICE defers the order
        // to pricingFallbackModes. Any other configured value gives an empty list, which makes
        // tryFallbacks report no fallback straight away.
        fallbackModesOnShow = when ((placementRequestResult as WaterfallRequestContext).adUnit.configuration.get(
            "fallback_mode_on_show",
            FallbackModeDefaults.ON_SHOW
        )) {
            FallbackMode.EXCHANGE -> listOf(FallbackMode.EXCHANGE, FallbackMode.WATERFALL)
            FallbackMode.WATERFALL -> listOf(FallbackMode.WATERFALL, FallbackMode.EXCHANGE)
            FallbackMode.PRICE -> listOf(FallbackMode.PRICE)
            else -> emptyList()
        }
    }

    /**
     * Shows the ad of [result] on its network adapter and schedules
     * the display timeout for full screen ads.
     */
    fun showOnNetwork(
        result: NetworkResult,
        placementId: Int,
        timeoutSeconds: Int,
        block: () -> Unit
    ): AdDisplay {
        // Throws an IllegalStateException before block runs when the adapter is missing, so no
        // show is attempted on an unstarted network.
        val networkAdapter = result.networkAdapter
            ?: error("PlacementShow - attempting to show an ad on a network that was not started successfully")

        // Runs the caller's block before the adapter's show is called. onFallbackResult passes
        // eligibleFallbackAdaptersBlock here.
        block()

        Logger.info("PlacementShow - Winner - Network: ${networkAdapter.marketingName}")
        Logger.info("PlacementShow - calling network show on adapter: ${networkAdapter.marketingName}")

        val model = result.networkModel

        // The placement id given to the adapter comes from placementIdProvider for the model and
        // placementId. The controller itself is passed along with it.
        return networkAdapter.show(
            model.adType,
            model.instanceId,
            placementIdProvider.placementIdForSharedInstances(model, placementId),
            this@ShowFallbackController
        ).also {
            // The timeout is attached to the AdDisplay that the adapter returned, after show has
            // been called.
            scheduleDisplayTimeout(model, timeoutSeconds, it)
        }
    }

    fun scheduleDisplayTimeout(
        model: NetworkModel,
        timeoutSeconds: Int,
        it: AdDisplay
    ) {
        // Only full screen ads get a display timeout. A negative timeoutSeconds disables it, while
        // zero still schedules one.
        if (model.adType.isFullScreenAd) {
            if (timeoutSeconds >= 0) {
                FutureBinder.withTimeout(
                    it.showResultFuture(),
                    executor,
                    timeoutSeconds.toLong(),
                    TimeUnit.SECONDS
                ).addListener({ _, throwable: Throwable? ->
                    // The show did not finish in time: publish a timeout result on the display events
                    if (FutureBinder.isCancellation(throwable)) {
                        // The timeout result carries timeoutSeconds. listenForDisplayEvents treats
                        // a TIMEOUT error as a display to observe, not as a failure that needs a
                        // fallback.
                        it.displayEventStream.sendEvent(DisplayResult(timeoutSeconds))
                    } else {
                        // Any other outcome, including a show result that completed in time, only
                        // logs here.
                        Logger.debug("PlacementShow - Display timeout has been canceled")
                    }
                }, executor)
            }
        }
    }

    /**
     * Observe the underlying parts of the [AdDisplay] process independently:
     * - Activity detection
     * - Display result event stream
     * - Ad displayed timestamp
     */
    fun listenForDisplayEvents(
        it: AdDisplay,
        placementId: Int,
        timeoutSeconds: Int,
        mediationRequest: MediationRequest,
        winnerAnalyticsEvent: AnalyticsEventName,
        eligibleFallbackAdaptersBlock: () -> Unit,
        adShowCallback: (ShowFallbackController, DisplayResult) -> Unit,
        finalFallbackAnalyticsReporter: (NetworkModel, BaseAdResponse, AnalyticsEventName) -> Unit,
        showCallback: (DisplayResult) -> Unit
    ) {
        // Banners are bound right away and never get activity or failure handling, so they never
        // trigger a show fallback.
        if (adType == Constants.AdType.BANNER) {
            observeDisplay(it)
            return
        }

        // A non-blank activity id means the full screen ad opened, so the display is bound. A null
        // or blank id starts a fallback, but only for the original request winner. Displays shown
        // as fallbacks therefore never start another fallback round.
        // Either listener below may start the fallback, but only one of them does so for this display.
        val fallbackStarted = AtomicBoolean(false)
        it.activityStarted.addListener(
            { activityId, _ ->
                if (!activityId.isNullOrBlank()) {
                    observeDisplay(it)
                    Logger.debug("PlacementShow - Activity [$activityId] has been detected, canceling display timeout...")
                } else if (winnerAnalyticsEvent == AnalyticsEventName.REQUEST_WINNER) {
                    if (fallbackStarted.compareAndSet(false, true)) fallbackAfterWinnerFailure(
                        mediationRequest,
                        placementId,
                        eligibleFallbackAdaptersBlock,
                        finalFallbackAnalyticsReporter,
                        it,
                        timeoutSeconds,
                        showCallback
                    )
                }
            },
            executor
        )
        // Success and TIMEOUT errors bind the display. Any other first event, including a null
        // result, falls back when this display belongs to the request winner.
        it.displayEventStream.firstEventFuture.addListener({ displayResult, _ ->
            val error = displayResult?.error

            if (displayResult != null && displayResult.isSuccess ||
                error?.errorType == DisplayResult.ErrorType.TIMEOUT
            ) {
                observeDisplay(it)
            } else if (winnerAnalyticsEvent == AnalyticsEventName.REQUEST_WINNER) {
                // The failure is reported through adShowCallback only when a result exists. A null
                // result goes to the fallback without that report.
                if (displayResult != null && !displayResult.isSuccess) {
                    adShowCallback(this, displayResult)
                }

                if (fallbackStarted.compareAndSet(false, true)) fallbackAfterWinnerFailure(
                    mediationRequest,
                    placementId,
                    eligibleFallbackAdaptersBlock,
                    finalFallbackAnalyticsReporter,
                    it,
                    timeoutSeconds,
                    showCallback
                )
            }
        }, executor)

        // Records when this specific display was shown, whether or not it becomes the display
        // bound to displayListeners.
        it.adDisplayedListener.addListener({ displayed, _ ->
            if (displayed == true) {
                showSuccessTimestamp = clockHelper.currentTimeMillis
            }
        }, executor)
    }

    /**
     * Falls back on the placement's show fallback modes
     * after the request winner failed to show.
     */
    fun fallbackAfterWinnerFailure(
        mediationRequest: MediationRequest,
        placementId: Int,
        eligibleFallbackAdaptersBlock: () -> Unit,
        finalFallbackAnalyticsReporter: (NetworkModel, BaseAdResponse, AnalyticsEventName) -> Unit,
        it: AdDisplay?,
        timeoutSeconds: Int,
        showCallback: (DisplayResult) -> Unit
    ) {
        // The failed display is passed on, so that if no fallback exists its own result still
        // reaches displayListeners.
        Logger.debug("PlacementShow - The placement request winner cannot be shown, trying to fallback...")

        val fallbackModes = fallbackModesOnShow

        // tryFallbacks may finish on an executor thread when an exchange check is involved, so
        // onFallbackResult can run off the calling thread.
        tryFallbacks(
            fallbackModes,
            mediationRequest,
            finalFallbackAnalyticsReporter
        ) { fallbackFetchResult ->
            onFallbackResult(
                fallbackFetchResult,
                timeoutSeconds,
                placementId,
                eligibleFallbackAdaptersBlock,
                it,
                showCallback
            )
        }

    }

    /**
     * Binds the first observed [AdDisplay] to the shared display listeners
     */
    fun observeDisplay(it: AdDisplay) {
        // Only the first caller wins the compare-and-set. Later calls, including ones for fallback
        // displays, leave the existing binding untouched.
        if (displayStarted.compareAndSet(false, true)) {
            displayListeners.bindDisplay(it, executor)
            displayListeners.adDisplayedListener
                .addListener({ displayed, _ ->
                    if (displayed == true) {
                        showSuccessTimestamp = clockHelper.currentTimeMillis
                    } else {
                        // A display that reports it was not shown resets the shared close listener
                        // to false.
                        displayListeners.closeListener.set(false)
                    }
                }, executor)
        }
    }

    /**
     * Shows the available fallback, or reports a no fill when there is none.
     */
    private fun onFallbackResult(
        fallbackNetworkResult: NetworkResult?,
        timeoutSeconds: Int,
        placementId: Int,
        eligibleFallbackAdaptersBlock: () -> Unit,
        it: AdDisplay?,
        showCallback: (DisplayResult) -> Unit
    ) {
        // A non-null result is shown on its own adapter with a new display timeout and then
        // offered to observeDisplay.
        if (fallbackNetworkResult != null) {
            val fallbackDisplay = showOnNetwork(
                result = fallbackNetworkResult,
                placementId = placementId,
                timeoutSeconds = timeoutSeconds,
                block = eligibleFallbackAdaptersBlock
            )

            observeDisplay(fallbackDisplay)

        } else {
            Logger.debug("PlacementShow - No available fallback to show")

            // With no fallback, the failed display is bound so that its failure reaches the shared
            // listeners. Without any display, a NOT_READY no-fill result is sent to both
            // displayListeners and showCallback.
            if (it != null) {
                observeDisplay(it)
            } else {
                val displayResult = DisplayResult(
                    DisplayResult.Error(
                        DisplayResult.ErrorType.NOT_READY,
                        "No fill for this request",
                        RequestFailure.NO_FILL
                    )
                )

                displayListeners.displayEventStream.sendEvent(displayResult)
                showCallback(displayResult)
            }

        }
    }

    /**
     * These getters read the placement from the request context on every call.
     */
    val adType: Constants.AdType
        get() = (placementRequestResult as WaterfallRequestContext).placement.adType

    val placementId: Int
        get() = (placementRequestResult as WaterfallRequestContext).placement.id

    /**
     * Null until a result exists. It changes whenever a fallback replaces currentResult.
     */
    val currentNetworkModel: NetworkModel?
        get() = currentResult?.networkModel

    /**
     * Tries the head of fallbackModes and recurses on the rest when that mode is disabled or
     * empty. Every path ends with exactly one call to onFallbackAvailable: a NetworkResult on
     * success, or null once the list runs out. PRICE replaces the remaining list with
     * pricingFallbackModes, so modes listed after PRICE are not visited. Recursion ends because
     * each step drops one mode, and pricingFallbackModes never contains PRICE.
     */
    fun tryFallbacks(
        fallbackModes: List<FallbackMode>,
        mediationRequest: MediationRequest,
        onFallbackAttempt: (NetworkModel, BaseAdResponse, AnalyticsEventName) -> Unit,
        onFallbackAvailable: (NetworkResult?) -> Unit
    ) {
        // An empty list, whether configured or left after every mode was dropped, ends the search
        // with null.
        val currentOrderFallback = fallbackModes.firstOrNull() ?: run {
            Logger.debug("PlacementShow - Fallback on show is not available, not proceeding")
            onFallbackAvailable(null)
            return
        }

        // Banners can never fall back, so for them each mode is dropped in turn until the list is
        // empty. EXCHANGE needs the placement to allow it and the exchange fallback state to be
        // available. WATERFALL needs the placement to allow mediation fallback and a filled audit
        // result.
        val canTryToFallback =
            adType != Constants.AdType.BANNER &&
                    when (currentOrderFallback) {
                        FallbackMode.EXCHANGE -> {
                            val exchangeFallback = (placementRequestResult as WaterfallRequestContext).waterfallResult
                            (placementRequestResult as WaterfallRequestContext).placement.canFallbackToExchange() &&
                                    exchangeFallback?.state?.isAvailable == true
                        }
                        FallbackMode.WATERFALL -> {
                            (placementRequestResult as WaterfallRequestContext).placement.canFallbackToMediation() &&
                                    (placementRequestResult as WaterfallRequestContext).auditResult != null &&
                                    (placementRequestResult as WaterfallRequestContext).auditResult!!.isFilled()
                        }
                        FallbackMode.PRICE -> true
                        else -> false
                    }

        if (canTryToFallback) {
            Logger.debug("PlacementShow - Fallback on show is possible, proceeding with fallback mode $currentOrderFallback...")

            when (currentOrderFallback) {
                FallbackMode.WATERFALL -> {
                    Logger.debug("PlacementShow - Checking waterfall fallback")

                    val fallbackEvaluation =
                        (placementRequestResult as WaterfallRequestContext).fetchState
                    // The result to skip depends on the fetch state. With FallbackDefaults the
                    // audit's own winning model is excluded. With WaterfallExchangeFallback or
                    // WaterfallFallback the request's network result model is excluded. Otherwise
                    // the audit's first fallback is used.
                    val waterfallWinner =
                        if (fallbackEvaluation is FallbackDefaults) {
                            (placementRequestResult as WaterfallRequestContext).auditResult?.let { waterfall ->
                                waterfall.networkResult?.let { defaults ->
                                    waterfall.getFallbackResult(
                                        defaults.networkModel
                                    )
                                }
                            }
                        } else if (fallbackEvaluation is WaterfallExchangeFallback || fallbackEvaluation is WaterfallFallback) {
                            (placementRequestResult as WaterfallRequestContext).auditResult?.let { waterfall ->
                                (placementRequestResult as WaterfallRequestContext).networkResult
                                    ?.let { request ->
                                        waterfall.getFallbackResult(request.networkModel)
                                    }
                            }
                        } else {
                            (placementRequestResult as WaterfallRequestContext).auditResult?.getBestResult()
                        }

                    if (waterfallWinner != null) {
                        winnerSource = AnalyticsEventName.WATERFALL_FALLBACK
                        // A waterfall fallback has no bid of its own, so a new BidResponse stamped
                        // with the current clock time is recorded.
                        val waterfallFallbackBid = BidResponse(clockHelper.currentTimeMillis)
                        currentResult = waterfallWinner
                        fallbackBid = waterfallFallbackBid

                        Logger.debug("PlacementShow - Waterfall fallback is available, proceeding...")
                        // The attempt is reported before onFallbackAvailable, so analytics see the
                        // fallback before it is shown.
                        onFallbackAttempt(waterfallWinner.networkModel, waterfallFallbackBid, winnerSource)
                        onFallbackAvailable(waterfallWinner)
                    } else {
                        Logger.debug("PlacementShow - There's no waterfall fill available")
                        tryFallbacks(
                            fallbackModes.drop(1),
                            mediationRequest,
                            onFallbackAttempt,
                            onFallbackAvailable
                        )
                    }
                }
                FallbackMode.EXCHANGE -> {
                    val exchangeFallback = (placementRequestResult as WaterfallRequestContext).waterfallResult

                    if (exchangeFallback != null) {
                        // The exchange check runs on the executor. This method returns at once and
                        // the outcome, or the next mode, is delivered from that thread.
                        executor.execute {
                            checkExchangeFallback(
                                exchangeFallback,
                                onFallbackAttempt,
                                onFallbackAvailable,
                                fallbackModes,
                                mediationRequest,
                            )
                        }
                    } else {
                        tryFallbacks(
                            fallbackModes.drop(1),
                            mediationRequest,
                            onFallbackAttempt,
                            onFallbackAvailable
                        )
                    }
                }
                // PRICE does not try anything itself; it restarts the search with the
                // price-ordered modes.
                FallbackMode.PRICE -> {
                    Logger.debug("PlacementShow - Comparing pricing for fallbacks")
                    tryFallbacks(
                        pricingFallbackModes,
                        mediationRequest,
                        onFallbackAttempt,
                        onFallbackAvailable
                    )
                }
                else -> {
                    onFallbackAvailable(null)
                }
            }

        } else {
            Logger.debug("PlacementShow - Fallback on show is disabled for $currentOrderFallback, proceeding with the next mode...")
            tryFallbacks(
                fallbackModes.drop(1),
                mediationRequest,
                onFallbackAttempt,
                onFallbackAvailable
            )
        }
    }

    /**
     * Loads the exchange fallback for the request context's mediationRequest. The mediationRequest
     * parameter is only passed on when the search continues with the next mode.
     */
    private fun checkExchangeFallback(
        exchangeFallback: ExchangeFallback,
        onFallbackAttempt: (NetworkModel, BaseAdResponse, AnalyticsEventName) -> Unit,
        onFallbackAvailable: (NetworkResult?) -> Unit,
        fallbackModes: List<FallbackMode>,
        mediationRequest: MediationRequest
    ) {
        Logger.debug("PlacementShow - Checking exchange fallback")

        // Whenever load invokes the block, an attempt is reported with a marketplace model
        // built for this placement. That model is named after the placement with a "-fallback"
        // suffix and priced from the auction's ad response, or 0.0 when there is none. A
        // successful winner is then reported a second time with its own model.
        var exchangeWinner = exchangeFallback.load(
            (placementRequestResult as WaterfallRequestContext).mediationRequest
        ) { auction ->
            Logger.debug("PlacementShow - Loading the exchange fallback fill")

            onFallbackAttempt(
                NetworkModel(
                    Network.FYBERMARKETPLACE.canonicalName,
                    -1,
                    adType,
                    NetworkType.FYBER_MARKET_PLACE,
                    placementId,
                    "${(placementRequestResult as WaterfallRequestContext).placement.name}-fallback",
                    listOf(),
                    mapOf<String, Any>(),
                    0.0,
                    auction.auctionData?.price ?: 0.0,
                    0.0,
                    0.0,
                    NetworkInstanceConfig.DEFAULT,
                    0
                ),
                auction.auctionData
                    ?: BidResponse(clockHelper.currentTimeMillis),
                AnalyticsEventName.EXCHANGE_FALLBACK
            )
        }

        // Only a successful fetch can be shown
        if (exchangeWinner?.fetchResult?.isSuccess != true) {
            exchangeWinner = null
        }

        if (exchangeWinner != null) {
            winnerSource = AnalyticsEventName.EXCHANGE_FALLBACK
            // The marketplace auction data becomes the fallback bid when present. Otherwise a
            // fresh bid stamped with the current time is used.
            val marketplaceAuction = exchangeFallback.displayAd
            val exchangeFallbackBid =
                marketplaceAuction?.auctionData ?: BidResponse(clockHelper.currentTimeMillis)
            currentResult = exchangeWinner
            fallbackBid = exchangeFallbackBid

            Logger.debug("PlacementShow - Exchange fallback is available, proceeding...")
            onFallbackAttempt(exchangeWinner.networkModel, exchangeFallbackBid, winnerSource)
            onFallbackAvailable(exchangeWinner)
        } else {
            // A failed or empty exchange load moves on to the next mode, still on the executor
            // thread.
            tryFallbacks(
                fallbackModes.drop(1),
                mediationRequest,
                onFallbackAttempt,
                onFallbackAvailable
            )
        }
    }
}
