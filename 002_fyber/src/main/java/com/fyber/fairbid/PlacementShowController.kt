/*
 * Runs the show phase of a placement once its request has a result. It watches the request
 * winner's display and, if that display fails, works through fallback modes to find an exchange or
 * waterfall fill to show instead. startDisplay attaches listeners to the winner's AdDisplay. A
 * named activity, or a first display event that is a success or a TIMEOUT error, leads to
 * bindDisplay, which forwards that display into the single placementAdDisplay that callers
 * observe, and does so at most once. Any other outcome leads to tryFallbacks, which tries modes in
 * order and records showSource, fallbackInfo and networkResult when it picks a fill.
 */
package com.fyber.fairbid

import androidx.annotation.VisibleForTesting
import com.fyber.fairbid.ads.ShowOptions
import com.fyber.fairbid.common.concurrency.ConcurrencyErrors
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.properties.Delegates

/**
 * Within this class, timeoutMillis is read only by the veto on showSuccessTimestamp. Most
 * listeners run on executorService, so the mutable fields below can be written from its threads.
 */
internal class PlacementShowController(
    val placementRequestResult: PlacementRequestResult,
    val timeoutMillis: Long,
    private val clockHelper: Utils.ClockHelper,
    private val executorService: ScheduledExecutorService,
    private val showOptions: ShowOptions?,
) {
    /**
     * The veto accepts a write only while the value is still -1 and the new value is greater than
     * timeoutMillis. Example with timeoutMillis 5000: a write of 3000 is refused, a later write of
     * 9000 is kept, and any write after that is refused because the old value is no longer -1.
     */
    private val showSuccessTimestampDelegate = Delegates.vetoable(-1L) { _, oldValue, newValue ->
        newValue > timeoutMillis && oldValue == -1L
    }

    /**
     * Stays -1 until the first successful display later than [timeoutMillis], then keeps that value
     */
    private var showSuccessTimestamp: Long by showSuccessTimestampDelegate

    /**
     * This display exists before any network display does. bindDisplay later forwards the real
     * display's futures and event streams into it, so callers can hold on to one object whichever
     * fill ends up shown.
     */
    val placementAdDisplay = PlacementAdDisplay()

    /**
     * @return the fallback mode that will be used if show is unsuccessful
     */
    val fallbackModeOnShow: FallbackMode
        get() = placementRequestResult.configuration.settings.get(
            "fallback_mode_on_show",
            FallbackMode.NONE,
        )

    /**
     * Starts at REQUEST_WINNER and only tryFallbacks changes it, when it picks a waterfall or
     * exchange fill. startDisplay and onActivityStarted take their own showSource parameter, which
     * shadows this property.
     */
    var showSource = ShowSource.REQUEST_WINNER
        private set

    /**
     * Starts as the request winner's result and is replaced when a fallback is chosen.
     * fallbackNetworkModel reads through it, so before any fallback it returns the winner's model,
     * and it is null when the winner result is null.
     */
    var networkResult: NetworkResult? = placementRequestResult.winnerResult

    val fallbackNetworkModel: NetworkModel?
        get() = networkResult?.networkModel

    /**
     * Starts from the request's fallback info. A waterfall fallback replaces it with a
     * current-time info, and an exchange fallback replaces it with the response's auction data or,
     * if that is missing, a current-time info.
     */
    var fallbackInfo = placementRequestResult.fallbackInfo
        private set

    /**
     * compareAndSet on this flag lets only the first bindDisplay call do any wiring. A later call,
     * for example from both the activity listener and the first-display-event listener, does
     * nothing.
     */
    private val displayStarted = AtomicBoolean(false)

    /**
     * Fallback modes resolved from the request's exchange fallback and waterfall result
     */
    private val requestFallbackModes: List<FallbackMode>

    /**
     * Fallback modes resolved from the fallback mode on show, in order
     */
    private val fallbackModes: List<FallbackMode>

    /**
     * Both lists are fixed here, at construction. The fallbackModeOnShow getter, by contrast,
     * reads the settings again on every access.
     */
    init {
        val exchangeFallback = placementRequestResult.exchangeFallback
        // This is null when there is no waterfall audit result or no fallback network result in
        // it.
        val fallBackAdNetwork = placementRequestResult.waterfallAuditResult?.fallBackNetworkResultOrNull()?.networkModel

        // requestFallbackModes is read only by the SHOW_ON_FALLBACK_BID_PRICE branch of
        // tryFallbacks, which restarts the search with this list.
        requestFallbackModes = FallbackModeResolver.resolveRequestModes(
            exchangeFallback,
            fallBackAdNetwork
        )

        fallbackModes = FallbackModeResolver.resolveShowModes(fallbackModeOnShow)
    }

    /**
     * Copies the billable-impression support flag and binds each future and stream of adDisplay to
     * its counterpart on placementAdDisplay, using executorService. It then adds the listener that
     * records success or signals a close.
     */
    fun bindDisplay(adDisplay: AdDisplay) {
        if (displayStarted.compareAndSet(false, true)) {
            placementAdDisplay.apply {
                this.billableImpressionCallbackEnabled =
                    adDisplay.supportsBillableImpressionCallback()
                // This is a lambda, so the waiting state is read from adDisplay on every call
                // rather than copied once.
                this.activityWaitingChecker = { adDisplay.isWaitingForActivity }
                val adDisplayedFuture = adDisplay.adDisplayedListener
                ConcurrencyErrors.bind(adDisplayedFuture, this.adDisplayedListener, executorService)
                EventStream.bind(adDisplay.displayEventStream, this.displayEventStream, executorService)
                EventStream.bind(adDisplay.clickEventStream, this.clickEventStream, executorService)
                ConcurrencyErrors.bind(adDisplay.closeListener, this.closeListener, executorService)
                ConcurrencyErrors.bind(adDisplay.rewardListener, this.rewardListener, executorService)
                ConcurrencyErrors.bind(
                    adDisplay.billableImpressionListener,
                    this.billableImpressionListener,
                    executorService,
                )
            }

            // A true result stamps showSuccessTimestamp, still subject to the veto. A false or
            // null result completes placementAdDisplay.closeListener with false.
            placementAdDisplay.adDisplayedListener.addListener(
                { success, _ ->
                    onShowSuccessOrClose(success)
                },
                executorService,
            )
        }
    }

    /**
     * Listens to the display's lifecycle and falls back to other fills if the request winner fails to show
     */
    fun startDisplay(
        adDisplay: AdDisplay,
        frequencyImpressionDelay: Int,
        mediationRequest: MediationRequest,
        showSource: ShowSource,
        adDisplayListener: OnWillShowCallback,
        displayFailureListener: OnFailToShowCallback,
        showOnFallbackAttemptListener: OnFallbackAttemptCallback,
        onShowError: ShowErrorCallback,
    ) {
        // Banners are bound at once, with no activity or display-event checks. tryFallbacks also
        // treats every mode as disabled for banners.
        if (placementRequestResult.adType == Constants.AdType.BANNER) {
            bindDisplay(adDisplay)
        } else {
            // For other ad types, the activity-started future decides the outcome: a null or blank
            // name leads to fallbacks, and a named activity leads to binding. The throwable f1 is
            // passed on but not read.
            adDisplay.activityStarted.addListener(
                { activityName, f1 ->
                    onActivityStarted(
                        activityName,
                        adDisplay,
                        showSource,
                        frequencyImpressionDelay,
                        mediationRequest,
                        adDisplayListener,
                        showOnFallbackAttemptListener,
                        onShowError,
                        f1,
                    )
                },
                executorService,
            )

            // Binding happens when the first display event is a success or has a TIMEOUT error.
            // Any other outcome goes to fallbacks: a different error type, or a null result when
            // the future fails with f1.
            val onFirstDisplayEvent = { displayResult: DisplayResult?, f1: Throwable? ->
                val hasNoConnectionError = displayResult != null &&
                    displayResult.isSuccess
                val hasTimeoutError = displayResult != null &&
                    displayResult.error?.errorType == DisplayResult.ErrorType.TIMEOUT

                if (hasNoConnectionError || hasTimeoutError) {
                    bindDisplay(adDisplay)
                } else {
                    // This checks the showSource parameter, so only a failing request winner
                    // starts fallbacks. A failure while a fallback fill is showing does not chain
                    // another fallback.
                    if (showSource == ShowSource.REQUEST_WINNER) {
                        // The failure listener hears only about a non-null failed result. A null
                        // result skips it but still goes on to try fallbacks.
                        if (displayResult != null && !displayResult.isSuccess) {
                            displayFailureListener.invoke(
                                this,
                                displayResult,
                            )
                        }

                        Logger.debug(
                            "PlacementShow - " +
                                "The placement request winner cannot be shown, " +
                                "trying to fallback...",
                        )
                        // The FallbackShowListener is passed as onFallbackAvailable. It receives
                        // the chosen fallback result, or null when every mode has been tried
                        // without a fill.
                        tryFallbacks(
                            fallbackModes,
                            mediationRequest,
                            showOnFallbackAttemptListener,
                            FallbackShowListener(
                                this,
                                frequencyImpressionDelay,
                                adDisplayListener,
                                adDisplay,
                                onShowError,
                            ),
                        )
                    }
                }
            }
            adDisplay.displayEventStream.firstEventFuture.addListener(
                onFirstDisplayEvent,
                executorService
            )

            // Stamps the time of a successful display. The veto on showSuccessTimestamp decides
            // whether the value is kept.
            val onAdDisplay = { displayed: Boolean?, f1: Throwable? ->
                if (displayed == true) {
                    showSuccessTimestamp = clockHelper.currentTimeMillis
                }
            }
            adDisplay.adDisplayedListener.addListener(onAdDisplay, executorService)
        }
    }

    /**
     * Looks only at the head of the list. A disabled mode, or one without a usable fill, leads to
     * a recursive call on the rest. Example: for [EXCHANGE, MEDIATION] with no exchange fallback
     * available, EXCHANGE is skipped; MEDIATION with a waterfall fallback then sets the fields and
     * calls onFallbackAttempt and then onFallbackAvailable with that result. An empty list reports
     * null.
     */
    @VisibleForTesting
    fun tryFallbacks(
        fallbackModes: List<FallbackMode>,
        mediationRequest: MediationRequest,
        onFallbackAttempt: (NetworkModel, FallbackInfo, ShowSource) -> Unit,
        onFallbackAvailable: (NetworkResult?) -> Unit,
    ) {
        val fallbackMode = fallbackModes.firstOrNull()

        if (fallbackMode == null) {
            Logger.debug(
                "PlacementShow - " +
                    "Fallback on show is not available, not proceeding",
            )

            onFallbackAvailable.invoke(null)
            return
        }

        // Banners are never enabled, whatever the mode. EXCHANGE needs both the placement's
        // permission and an available exchange fallback status. MEDIATION needs both the
        // permission and waterfall fill.
        val isFallbackOnEnabled =
            if (placementRequestResult.adType == Constants.AdType.BANNER) {
                false
            } else {
                when (fallbackMode) {
                    FallbackMode.SHOW_ON_FALLBACK_EXCHANGE -> {
                        placementRequestResult.placement
                            .canFallbackToExchange() &&
                            placementRequestResult.exchangeFallback?.fallbackStatus?.isAvailable == true
                    }

                    FallbackMode.SHOW_ON_FALLBACK_MEDIATION -> {
                        placementRequestResult.placement
                            .canFallbackToMediation() &&
                            placementRequestResult.waterfallAuditResult?.hasFill() == true
                    }

                    // HIGHEST_ECPM and NONE are always skipped. BID_PRICE is always enabled
                    // because it only redirects the search.
                    FallbackMode.SHOW_ON_FALLBACK_HIGHEST_ECPM -> false
                    FallbackMode.SHOW_ON_FALLBACK_BID_PRICE -> true
                    FallbackMode.NONE -> false
                }
            }

        if (!isFallbackOnEnabled) {
            Logger.debug(
                "PlacementShow - " +
                    "Fallback on show is disabled for " +
                    "$fallbackMode, proceeding with the next mode...",
            )

            tryFallbacks(
                fallbackModes = fallbackModes.drop(1),
                mediationRequest = mediationRequest,
                onFallbackAttempt = onFallbackAttempt,
                onFallbackAvailable = onFallbackAvailable,
            )
            return
        }

        Logger.debug(
            "PlacementShow - " +
                "Fallback on show is possible, " +
                "proceeding with fallback mode $fallbackMode...",
        )

        when (fallbackMode) {
            FallbackMode.SHOW_ON_FALLBACK_MEDIATION -> {
                // Handle Mediation fallback
                Logger.debug(
                    "PlacementShow - " +
                        "Checking waterfall fallback",
                )

                // Picks the waterfall fallback by result source. A cache fill uses the waterfall
                // audit's own network model as the attempted one. No-fill and skipped results use
                // the request winner's model. Any other source asks for a general fallback result.
                // If the audit or the attempted model is missing, the result is null.
                val networkToFallBackTo = when (placementRequestResult.resultSource) {
                    is PlacementRequestResult.ResultSource.CacheFillResult -> {
                        val waterfallFillResult = placementRequestResult.waterfallAuditResult
                        val attemptedNetworkModel =
                            placementRequestResult.waterfallAuditResult?.networkResult?.networkModel

                        if (waterfallFillResult != null && attemptedNetworkModel != null) {
                            waterfallFillResult.getFallbackResultFor(attemptedNetworkModel)
                        } else {
                            null
                        }
                    }

                    is PlacementRequestResult.ResultSource.NoFillResult,
                    is PlacementRequestResult.ResultSource.SkippedFillResult
                        -> {
                        val waterfallFillResult = placementRequestResult.waterfallAuditResult
                        val attemptedNetworkModel = placementRequestResult.winnerResult?.networkModel

                        if (waterfallFillResult != null && attemptedNetworkModel != null) {
                            waterfallFillResult.getFallbackResultFor(attemptedNetworkModel)
                        } else {
                            null
                        }
                    }

                    else -> {
                        placementRequestResult.waterfallAuditResult?.getFallbackResult()
                    }
                }

                // The fields are updated before the callbacks run, so a callback that reads this
                // controller sees the fallback's source, info and result.
                if (networkToFallBackTo != null) {
                    showSource = ShowSource.WATERFALL_FALLBACK
                    fallbackInfo = FallbackInfo.CurrentTimeFallbackInfo(clockHelper.currentTimeMillis)
                    networkResult = networkToFallBackTo

                    Logger.debug("PlacementShow - Waterfall fallback is available, proceeding...")

                    onFallbackAttempt.invoke(
                        networkToFallBackTo.networkModel,
                        fallbackInfo,
                        showSource,
                    )

                    onFallbackAvailable.invoke(networkToFallBackTo)
                } else {
                    // No waterfall fill was found, so the search moves on to the remaining modes.
                    Logger.debug(
                        "PlacementShow - There's no waterfall fill available",
                    )

                    tryFallbacks(
                        fallbackModes = fallbackModes.drop(1),
                        mediationRequest = mediationRequest,
                        onFallbackAttempt = onFallbackAttempt,
                        onFallbackAvailable = onFallbackAvailable,
                    )
                }
            }

            FallbackMode.SHOW_ON_FALLBACK_EXCHANGE -> {
                // Handle Exchange fallback
                val exchangeFallback = placementRequestResult.exchangeFallback

                // The exchange load and everything after it run on executorService. So
                // tryFallbacks returns before the result is known, and any further recursion
                // continues on that thread.
                if (exchangeFallback != null) {
                    executorService.execute {
                        Logger.debug("PlacementShow - Checking exchange fallback")
                        val exchangeFallbackResult =
                            exchangeFallback.load(
                                placementRequestResult.loadRequest,
                            ) {
                                // Called during the load. It reports an attempt with a model built
                                // from the placement's own data, named after the placement with a
                                // -fallback suffix and priced from the fallback info, or 0.0 when
                                // there is none. onFallbackAttempt can therefore fire twice for
                                // one exchange fallback.
                                Logger.debug("PlacementShow - Loading the exchange fallback fill")

                                // Uses the loaded fallback info when present, otherwise a
                                // current-time info.
                                val fbInfo = it.fallbackInfo ?: FallbackInfo.CurrentTimeFallbackInfo(
                                    clockHelper.currentTimeMillis,
                                )

                                val networkModel = NetworkModel(
                                    Network.FYBERMARKETPLACE.canonicalName,
                                    -1,
                                    placementRequestResult.adType,
                                    3,
                                    placementRequestResult.placementId,
                                    "${placementRequestResult.placement.name}-fallback",
                                    emptyList(),
                                    emptyMap(),
                                    0.0,
                                    it.fallbackInfo?.price ?: 0.0,
                                    0.0,
                                    0.0,
                                    DefaultPlacementConfig.DEFAULT,
                                    0,
                                )

                                onFallbackAttempt.invoke(
                                    networkModel,
                                    fbInfo,
                                    ShowSource.EXCHANGE_FALLBACK,
                                )
                            }

                        // The exchange fallback counts only when there is a result and its fetch
                        // result succeeded. Otherwise the search moves on to the remaining modes.
                        if (exchangeFallbackResult != null &&
                            exchangeFallbackResult.getFetchResult().isSuccess
                        ) {
                            showSource = ShowSource.EXCHANGE_FALLBACK
                            val fbInfo =
                                exchangeFallback.fallbackResponse?.auctionData ?: FallbackInfo.CurrentTimeFallbackInfo(
                                    clockHelper.currentTimeMillis,
                                )
                            networkResult = exchangeFallbackResult
                            fallbackInfo = fbInfo

                            Logger.debug("PlacementShow - Exchange fallback is available, proceeding...")
                            onFallbackAttempt.invoke(
                                exchangeFallbackResult.networkModel,
                                fbInfo,
                                showSource,
                            )

                            onFallbackAvailable.invoke(exchangeFallbackResult)
                        } else {
                            tryFallbacks(
                                fallbackModes = fallbackModes.drop(1),
                                mediationRequest = mediationRequest,
                                onFallbackAttempt = onFallbackAttempt,
                                onFallbackAvailable = onFallbackAvailable,
                            )
                        }
                    }
                } else {
                    // With no exchange fallback object, the search moves on synchronously, on the
                    // caller's thread.
                    tryFallbacks(
                        fallbackModes = fallbackModes.drop(1),
                        mediationRequest = mediationRequest,
                        onFallbackAttempt = onFallbackAttempt,
                        onFallbackAvailable = onFallbackAvailable,
                    )
                }
            }

            // Restarts the search with requestFallbackModes and drops the rest of the current
            // list. Example: [BID_PRICE, MEDIATION] never reaches that MEDIATION entry directly.
            FallbackMode.SHOW_ON_FALLBACK_BID_PRICE -> {
                Logger.debug("PlacementShow - Comparing pricing for fallbacks")
                tryFallbacks(
                    requestFallbackModes,
                    mediationRequest,
                    onFallbackAttempt,
                    onFallbackAvailable = onFallbackAvailable,
                )
            }

            else -> {
                onFallbackAvailable.invoke(null)
            }
        }
    }

    /**
     * Arms the timer only for full-screen ads with a delay of 0 or more; a negative delay arms
     * nothing. If showResultFuture does not complete within frequencyImpressionDelay seconds, a
     * DisplayResult built from the delay is sent to displayEventStream. If that is the stream's
     * first event, it reaches the first-event listener in startDisplay. Any other completion only
     * logs.
     */
    fun startDisplayTimeout(
        networkModel: NetworkModel,
        frequencyImpressionDelay: Int,
        adDisplay: AdDisplay,
    ) {
        if (networkModel.adType.isFullScreenAd()
            && frequencyImpressionDelay >= 0
        ) {
            ConcurrencyErrors.addListener(
                ConcurrencyErrors.withTimeout(
                    adDisplay.showResultFuture(),
                    executorService,
                    frequencyImpressionDelay.toLong(),
                    TimeUnit.SECONDS,
                ),
                executorService,
                SettableFuture.Listener<Boolean> { canceled: Boolean?, e1: Throwable? ->
                    if (ConcurrencyErrors.isTimeout(e1)) {
                        // Timeout has occurred, report it as a display result
                        adDisplay.displayEventStream.sendEvent(
                            DisplayResult(frequencyImpressionDelay),
                        )
                    } else {
                        Logger.debug("PlacementShow - Display timeout has been canceled")
                    }
                },
            )
        }
    }

    /**
     * A null or blank activity name counts as the winner failing to show. The throwable f1 is not
     * read.
     */
    private fun onActivityStarted(
        activityName: String?,
        adDisplay: AdDisplay,
        showSource: ShowSource,
        frequencyImpressionDelay: Int,
        mediationRequest: MediationRequest,
        adDisplayListener: OnWillShowCallback,
        showOnFallbackAttemptListener: OnFallbackAttemptCallback,
        onShowError: ShowErrorCallback,
        f1: Throwable?,
    ) {
        if (activityName.isNullOrBlank()) {
            // Just as for display events, only a failing request winner starts fallbacks.
            if (showSource == ShowSource.REQUEST_WINNER) {
                Logger.debug(
                    "PlacementShow - " +
                        "The placement request winner cannot be shown, " +
                        "trying to fallback...",
                )
                tryFallbacks(
                    fallbackModes,
                    mediationRequest,
                    showOnFallbackAttemptListener,
                    FallbackShowListener(
                        this,
                        frequencyImpressionDelay,
                        adDisplayListener,
                        adDisplay,
                        onShowError,
                    ),
                )
            }
        } else {
            // A non-blank activity name is taken as the display having started, so it is bound.
            // Apart from the log below, binding is the only effect here.
            bindDisplay(adDisplay)

            Logger.debug(
                "PlacementShow - " +
                    "Activity [$activityName] has been detected" +
                    ", canceling display timeout...",
            )
        }
    }

    /**
     * Completing closeListener with false on a failed or null result gives close observers an
     * outcome even when nothing was displayed.
     */
    private fun onShowSuccessOrClose(success: Boolean?) {
        if (success == true) {
            showSuccessTimestamp = clockHelper.currentTimeMillis
        } else {
            placementAdDisplay.closeListener.set(false)
        }
    }

    /**
     * Both overrides return false until bindDisplay sets the flag and the checker.
     */
    internal class PlacementAdDisplay : AdDisplay(AdDisplay.newBuilder()) {
        var billableImpressionCallbackEnabled = false
        var activityWaitingChecker: (() -> Boolean)? = null

        override fun supportsBillableImpressionCallback(): Boolean =
            billableImpressionCallbackEnabled

        /**
         * With no checker set, this reports false.
         */
        override fun isWaitingForActivity(): Boolean = activityWaitingChecker?.invoke() ?: false
    }

    /**
     * label is a short readable name for each source.
     */
    internal enum class ShowSource(
        val label: String,
    ) {
        REQUEST_WINNER("request winner"),
        EXCHANGE_FALLBACK("exchange"),
        WATERFALL_FALLBACK("waterfall"),
        ;

        /**
         * Every source currently maps to SHOW_FAILURE.
         */
        val failureType: ShowFailureType
            get() =
                when (this) {
                    REQUEST_WINNER,
                    EXCHANGE_FALLBACK,
                    WATERFALL_FALLBACK,
                    -> ShowFailureType.SHOW_FAILURE
                }
    }
}
