/*
 * Picks a substitute fill for a placement whose requested ad is unavailable by walking an ordered
 * list of fallback modes. runFallbackChain handles the head of the list and recurses on the rest
 * whenever a mode is disallowed or finds nothing. A ready waterfall instance becomes a
 * MediationPlacementState at once, an exchange fallback is fetched on the executor and continues
 * the walk from there, and compare-pricing replaces the remaining list with a price-ordered one.
 * tryFallbackModes walks the list the same way but fetches nothing and only reports readiness to a
 * listener. Both walks ask FallbackModeValidator for permission and read the exchange request map
 * keyed by ad type and placement id.
 */
package com.fyber.fairbid

import androidx.annotation.VisibleForTesting
import com.fyber.fairbid.FallbackMode.COMPARE_PRICING
import com.fyber.fairbid.FallbackMode.DO_NOT_FALLBACK
import com.fyber.fairbid.FallbackMode.EXCHANGE
import com.fyber.fairbid.FallbackMode.WATERFALL
import com.fyber.fairbid.FallbackMode.WATERFALL_FOR_ALL
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor

internal class UnavailabilityFallbackHandler(
    private val placementsHandler: PlacementsHandler,
    private val adapterPool: AdapterPool,
    private val fetchResultFactory: FetchResult.Factory,
    private val clockHelper: Utils.ClockHelper,
    private val exchangeFallbackHandler: MediationLoaderContext,
    private val mediationConfig: MediationConfig,
    executorService: ScheduledThreadPoolExecutor
) {
    /**
     * Held as the ScheduledExecutorService interface; only execute is used, to move exchange
     * fetches off the calling thread.
     */
    private val executorService: ScheduledExecutorService = executorService

    /**
     * Walks the fallback modes in order until one of them provides a fill,
     * otherwise reports no result to the consumer.
     */
    fun runFallbackChain(
        mediationRequestTimeoutMs: Long,
        placement: Placement,
        adUnit: AdUnitModel,
        fallbackModes: List<FallbackMode>,
        onUnavailabilityFallbackAttempt: FallbackAttemptListener,
        requestResultConsumer: ResultHandler
    ) {
        // The `also` runs before the elvis return, so an exhausted list hands null to the consumer
        // exactly once and then stops the recursion.
        val fallbackMode = fallbackModes.firstOrNull().also {
            if (it == null) {
                Logger.debug("UnavailabilityFallbackHandler - No fallback fill found for [${placement.id} - ${placement.adType}]")
                requestResultConsumer.onResult(null)
            }
        } ?: return

        // A disallowed mode is not terminal: the walk continues with the remaining modes, and the
        // consumer is answered by whichever later mode fills or by the empty-list case.
        if (!FallbackModeValidator.isFallbackAllowed(fallbackMode, placement)) {
            Logger.debug("UnavailabilityFallbackHandler - Can't fallback for mode $fallbackMode. Continue with the next one...")
            runFallbackChain(
                mediationRequestTimeoutMs,
                placement,
                adUnit,
                fallbackModes.drop(1),
                onUnavailabilityFallbackAttempt,
                requestResultConsumer
            )
            return
        }

        Logger.debug("UnavailabilityFallbackHandler - Unavailability fallback is possible, proceeding with fallback mode $fallbackMode...")

        when (fallbackMode) {
            // WATERFALL_FOR_ALL always passes the validator, so it reaches this search even when
            // the placement's canFallbackToMediation is false.
            WATERFALL, WATERFALL_FOR_ALL -> {
                val fallbackCandidate = findReadyWaterfallCandidate(placement)

                if (fallbackCandidate != null) {
                    val networkModel = fallbackCandidate.networkModel

                    // A fresh mediation request is built for the fallback, so the result carries
                    // its requestId rather than the candidate's stored adRequestId.
                    val mediationRequest = MediationRequestConfigurator.configure(
                        MediationRequest(placement.adType, placement.id), mediationConfig, placementsHandler
                    )

                    // The result is marked with the factory's success fetch result because the
                    // candidate already reported ready, and its cpm and pricing are copied from
                    // the network model.
                    val networkResult = NetworkResult.Builder(
                        fetchResultFactory.success,
                        networkModel,
                        fallbackCandidate.adapter,
                        mediationRequest.requestId
                    ).also {
                        it.cpm = networkModel.cpm
                        it.pricingValue = networkModel.pricingValue
                        // The demand source is set only when the builder holds an adapter, since
                        // the candidate's adapter is nullable.
                        it.networkAdapter?.apply {
                            it.demandSource = this.marketingName
                        }
                    }.build()

                    Logger.debug("UnavailabilityFallbackHandler - Waterfall fill [${networkModel.instanceId} - ${networkModel.name}] found and ready, proceeding...")

                    // Report fill to fallback attempt listener
                    val fallbackInfo = AuctionData.CurrentTimeFallbackInfo(clockHelper.currentTimeMillis)
                    // The same result source is passed to the listener and to the placement state,
                    // and the listener is notified before the consumer receives the state.
                    val resultSource = PlacementRequestResult.ResultSource.SkippedFillResult(ShowFailureType.UNAVAILABLE)
                    onUnavailabilityFallbackAttempt.onAttempt(networkModel, mediationRequest, fallbackInfo, resultSource)

                    // Inside run, this.placement and this.adUnit are the candidate's, i.e. the
                    // placement's default ad unit, not the adUnit argument of this method.
                    requestResultConsumer.onResult(
                        fallbackCandidate.run {
                            val placementResult = buildAuditResult(placement, mediationRequest, mediationRequestTimeoutMs)
                            // Any exchange fallback registered for this placement is attached to
                            // the state even though the fill came from the waterfall; it may be
                            // null.
                            MediationPlacementState(
                                this.placement,
                                this.adUnit,
                                mediationRequest,
                                mediationRequestTimeoutMs,
                                clockHelper.currentTimeMillis,
                                placementResult,
                                null,
                                exchangeFallbackHandler.requestMap[placement.adType to placement.id],
                                networkResult,
                                resultSource
                            )
                        }
                    )
                } else {
                    Logger.debug("UnavailabilityFallbackHandler - No waterfall fill found, proceeding...")
                    runFallbackChain(
                        mediationRequestTimeoutMs,
                        placement,
                        adUnit,
                        fallbackModes.drop(1),
                        onUnavailabilityFallbackAttempt,
                        requestResultConsumer
                    )
                }
            }
            EXCHANGE -> {
                // The request map is keyed by the pair of ad type and placement id, the same key
                // used by every lookup in this class.
                val exchangeFallback = exchangeFallbackHandler.requestMap[placement.adType to placement.id]

                // When a fallback exists this method returns at once; the consumer is called later
                // from the executor thread, and the remaining modes are walked from
                // runExchangeFallback.
                if (exchangeFallback != null) {
                    // The exchange fallback fetch runs on the executor
                    executorService.execute {
                        runExchangeFallback(
                            placement,
                            exchangeFallback,
                            onUnavailabilityFallbackAttempt,
                            mediationRequestTimeoutMs,
                            adUnit,
                            requestResultConsumer,
                            fallbackModes
                        )
                    }
                } else {
                    Logger.debug("UnavailabilityFallbackHandler - No exchange fallback fill found, proceeding...")

                    runFallbackChain(
                        mediationRequestTimeoutMs,
                        placement,
                        adUnit,
                        fallbackModes.drop(1),
                        onUnavailabilityFallbackAttempt,
                        requestResultConsumer
                    )
                }
            }
            // Modes listed after COMPARE_PRICING in the original list are discarded; only the
            // price-ordered list built here is walked.
            COMPARE_PRICING -> {
                // Define new fallback order based on pricing
                Logger.debug("UnavailabilityFallbackHandler - Comparing prices to decide fallback order")

                // The waterfall candidate is looked up only when plain WATERFALL is permitted, so
                // a disallowed waterfall counts as a price of 0.0 below.
                val readyWaterfallCandidate =
                    if (FallbackModeValidator.isFallbackAllowed(WATERFALL, placement))
                        findReadyWaterfallCandidate(placement)
                    else
                        null

                // Get the exchange fallback
                val exchangeFallback =
                    if (placement.canFallbackToExchange()) exchangeFallbackHandler.requestMap[placement.adType to placement.id] else null

                // The exchange fallback is only considered when the placement permits exchange
                // fallback; otherwise there is no exchange price.
                val exchangePrice = exchangeFallback?.price

                // Example: exchange price 1.5 and waterfall pricingValue 1.2 give 0.3 >= 0, so
                // EXCHANGE goes first; equal prices also favour the exchange, and with no ready
                // waterfall candidate any non-negative exchange price wins. Without an exchange
                // price only WATERFALL is tried.
                val newFallbackModes = if (exchangePrice != null) {
                    if (exchangePrice.toDouble() - (readyWaterfallCandidate?.networkModel?.pricingValue
                            ?: 0.0) >= 0.0
                    ) {
                        // Exchange is more prio
                        listOf(EXCHANGE, WATERFALL)
                    } else {
                        // Regular waterfall is more prio
                        listOf(WATERFALL, EXCHANGE)
                    }
                } else {
                    // Fallback to waterfall
                    listOf(WATERFALL)
                }

                Logger.debug("UnavailabilityFallbackHandler - Fallback modes from pricing - ${newFallbackModes.joinToString(",", "[", "]")}")

                // Recursive fallback call with the new modes configured for fallback
                runFallbackChain(
                    mediationRequestTimeoutMs,
                    placement,
                    adUnit,
                    newFallbackModes,
                    onUnavailabilityFallbackAttempt,
                    requestResultConsumer
                )
            }
            DO_NOT_FALLBACK -> {
                requestResultConsumer.onResult(null)
            }
        }
    }

    /**
     * Scans the default ad unit's network models in order through a lazy sequence, so adapters
     * after the first ready instance are never queried; a missing adapter or a null from
     * isReadyWithExtraInfo skips that model.
     */
    @VisibleForTesting
    fun findReadyWaterfallCandidate(placement: Placement): FallbackCandidate? {
        val adUnit = placement.defaultAdUnit

        val adUnitNetworkModels = adUnit.networkModels

        // Stops at the first network model that is ready
        return adUnitNetworkModels.asSequence().map {
            // Adapter pool lookups are synchronized on the pool itself, matching the lookups in
            // buildAuditResult.
            val networkAdapter = synchronized(adapterPool) {
                adapterPool.getAdapter(it.name, true)
            }

            if (networkAdapter != null) {
                // The lambda turns the adapter's state into a candidate holding that request's ad
                // request id and mediation session id.
                networkAdapter.isReadyWithExtraInfo(
                    it.networkConfig,
                    it.instanceId
                ) { fsm ->
                    FallbackCandidate(
                        placement,
                        adUnit,
                        it,
                        networkAdapter,
                        fsm.requestInfo.adRequestId,
                        fsm.requestInfo.mediationSessionId
                    )
                }
            } else {
                null
            }
        }.firstOrNull { it != null }
    }

    /**
     * Checks the fallback modes in order and reports the first ready fill to the listener.
     */
    fun tryFallbackModes(
        placement: Placement,
        fallbackModes: List<FallbackMode>,
        readyCheckListener: ReadyCheckListener?
    ): Boolean {
        // An empty or exhausted list means no fill: false is returned without calling the
        // listener.
        val fallbackMode = fallbackModes.firstOrNull() ?: return false

        if (FallbackModeValidator.isFallbackAllowed(fallbackMode, placement)) {
            val success = when (fallbackMode) {
                // Only plain WATERFALL is checked here; WATERFALL_FOR_ALL falls into the no-fill
                // branch below.
                WATERFALL -> {
                    // If we have the Fallback networks ready
                    val fallbackCandidate = findReadyWaterfallCandidate(placement)

                    if (fallbackCandidate != null) {
                        readyCheckListener?.onReady(
                            fallbackCandidate.networkModel,
                            PlacementRequestResult.ResultSource.SkippedFillResult(ShowFailureType.UNAVAILABLE),
                            fallbackCandidate.requestId,
                            fallbackCandidate.mediationSessionId
                        )
                    }

                    // The return value reflects readiness alone and does not depend on whether a
                    // listener was passed.
                    fallbackCandidate != null
                }
                EXCHANGE -> {
                    val exchangeFallback = exchangeFallbackHandler.requestMap[placement.adType to placement.id]

                    // Unlike runFallbackChain, the exchange counts only when its state reports
                    // available, and nothing is fetched.
                    val isAvailable = exchangeFallback?.state?.isAvailable == true

                    if (isAvailable && exchangeFallback != null) {
                        // The price comes from the linked auction data when present, otherwise
                        // from a current-time fallback info.
                        val fallbackInfo = exchangeFallback.auctionResult?.auctionData
                            ?: AuctionData.CurrentTimeFallbackInfo(clockHelper.currentTimeMillis)

                        // A synthetic marketplace network model stands in for the exchange fill,
                        // tagged with source EXCHANGE_FALLBACK and carrying the fallback info's
                        // amount as its pricing value.
                        val networkModel = NetworkModel(
                            Network.FYBERMARKETPLACE.canonicalName,
                            -1,
                            placement.adType,
                            3,
                            placement.id,
                            "" + placement.name,
                            listOf(),
                            mapOf(),
                            0.0,
                            fallbackInfo.amount,
                            0.0,
                            0.0,
                            NetworkModelSource.EXCHANGE_FALLBACK,
                            0
                        )

                        // Request and session ids come from the exchange fallback's own mediation
                        // request and are null when it has none.
                        val mediationRequest = exchangeFallback.mediationRequest

                        readyCheckListener?.onReady(
                            networkModel,
                            PlacementRequestResult.ResultSource.MediationCallback(ShowFailureType.UNAVAILABLE),
                            mediationRequest?.requestId,
                            mediationRequest?.mediationSessionId
                        )
                    }

                    isAvailable
                }
                // These modes yield no fill in a readiness check, so the walk simply moves on to
                // the next mode.
                WATERFALL_FOR_ALL, COMPARE_PRICING, DO_NOT_FALLBACK -> {
                    false
                }
            }

            // On no fill the head mode is dropped and the rest is tried recursively; the first
            // mode that fills short-circuits with true.
            return if (success) {
                true
            } else {
                // Recursive modes fallback
                tryFallbackModes(placement, fallbackModes.drop(1), readyCheckListener)
            }
        } else {
            return tryFallbackModes(placement, fallbackModes.drop(1), readyCheckListener)
        }
    }

    /**
     * Runs on the executor thread, so any recursion into runFallbackChain from here also happens
     * on that thread. The fallbackModes list still has EXCHANGE at its head, which is why drop(1)
     * below resumes after it.
     */
    private fun runExchangeFallback(
        placement: Placement,
        exchangeFallback: ExchangeFallback,
        onUnavailabilityFallbackAttempt: FallbackAttemptListener,
        mediationRequestTimeoutMs: Long,
        adUnit: AdUnitModel,
        requestResultConsumer: ResultHandler,
        fallbackModes: List<FallbackMode>
    ) {
        // Build a new mediation request
        val mediationRequest = MediationRequestConfigurator.configure(
            MediationRequest(placement.adType, placement.id), mediationConfig, placementsHandler
        )

        // The exchange fill is tagged as a mediation callback result, unlike the waterfall's
        // skipped fill result.
        val resultSource = PlacementRequestResult.ResultSource.MediationCallback(ShowFailureType.UNAVAILABLE)

        // Callback handed to the exchange fallback fetch
        val fallbackFetchCallback = ExchangeFallbackInvoker(
            this,
            placement,
            onUnavailabilityFallbackAttempt,
            mediationRequest,
            resultSource
        )

        // A null return and an unsuccessful fetch result are both treated as no fill.
        val fetchFallback = exchangeFallback.fetchFallback(
            mediationRequest,
            fallbackFetchCallback
        )?.takeIf { it.fetchResult.isSuccess }

        val placementState = if (fetchFallback != null) {
            Logger.debug("UnavailabilityFallbackHandler - Exchange fallback fill found, proceeding...")

            // The audit snapshot is taken after the fetch, so it records the waterfall instances'
            // ready state at that moment.
            val placementResult = buildAuditResult(placement, mediationRequest, mediationRequestTimeoutMs)

            val state = MediationPlacementState(
                placement,
                adUnit,
                mediationRequest,
                mediationRequestTimeoutMs,
                clockHelper.currentTimeMillis,
                placementResult,
                null,
                exchangeFallback,
                fetchFallback,
                resultSource
            )

            // Report fill to fallback attempt listener
            if (exchangeFallback.auctionResult == null) {
                Logger.error("There an Exchange Fallback available but it has no auction response linked. This should never happen!")
            }

            // When no auction response is linked, the error above is logged and the current time
            // is used instead, so the listener is still notified.
            val fallbackInfo = exchangeFallback.auctionResult?.auctionData ?: AuctionData.CurrentTimeFallbackInfo(
                clockHelper.currentTimeMillis
            )

            onUnavailabilityFallbackAttempt.onAttempt(
                fetchFallback.networkModel,
                mediationRequest,
                fallbackInfo,
                resultSource
            )

            state
        } else {
            null
        }

        // The listener was already notified inside the success branch, so it always hears about
        // the fill before the consumer gets the state.
        if (placementState != null) {
            requestResultConsumer.onResult(placementState)
        } else {
            Logger.debug("UnavailabilityFallbackHandler - No exchange fallback fill found, proceeding...")
            runFallbackChain(
                mediationRequestTimeoutMs,
                placement,
                adUnit,
                fallbackModes.drop(1),
                onUnavailabilityFallbackAttempt,
                requestResultConsumer
            )
        }
    }

    /**
     * Builds an audit result for the waterfall in which every non-programmatic instance of the
     * default ad unit reports its present fetch state.
     */
    private fun buildAuditResult(
        placement: Placement, mediationRequest: MediationRequest,
        mediationRequestTimeoutMs: Long
    ): WaterfallAuditResult {
        // Collects the current ready state of the non-programmatic waterfall instances
        val adUnit = placement.defaultAdUnit

        // One shared NOT_YET_REQUESTED failure is the initial result for every instance and stays
        // in place when the adapter is missing or reports nothing.
        val notFetched = fetchResultFactory.getFailedFetchResult(
            FetchFailure(RequestFailure.NOT_YET_REQUESTED, "Not yet requested")
        )

        // Programmatic models are left out, so the audit covers only the non-programmatic
        // waterfall instances.
        val instanceResults = adUnit.networkModels
            .filter { !it.isProgrammatic() }
            .map { networkModel ->
                val networkAdapter = synchronized(adapterPool) {
                    adapterPool.getAdapter(networkModel.name, true)
                }

                // The audit result is created even when the adapter is null.
                val instanceResult = NetworkAuditResult(networkAdapter, networkModel, notFetched, fetchResultFactory)

                // When the adapter reports a fetch result for this instance, it replaces the
                // initial not-requested failure.
                networkAdapter?.isReadyWithExtraInfo(
                    networkModel.networkConfig,
                    networkModel.instanceId
                ) { fsm -> fsm.fetchResult }?.let {
                    instanceResult.updateFetchResult(it)
                }

                instanceResult
            }

        return WaterfallAuditResult(
            placement,
            adUnit,
            mediationRequest,
            null,
            mediationRequestTimeoutMs,
            clockHelper.currentTimeMillis,
            null,
            instanceResults
        )
    }

    /**
     * WATERFALL and EXCHANGE depend on the placement's own permissions, WATERFALL_FOR_ALL and
     * COMPARE_PRICING are always allowed, and DO_NOT_FALLBACK never is, so both walks treat it
     * like any other disallowed mode and go on to the next.
     */
    class FallbackModeValidator {
        companion object {
            @VisibleForTesting
            fun isFallbackAllowed(fallbackMode: FallbackMode, placement: Placement): Boolean {
                return when (fallbackMode) {
                    WATERFALL -> placement.canFallbackToMediation()
                    EXCHANGE -> placement.canFallbackToExchange()
                    WATERFALL_FOR_ALL, COMPARE_PRICING -> true

                    /*
                     * Not allowed
                     */
                    DO_NOT_FALLBACK -> false
                }
            }
        }
    }

    /**
     * A ready waterfall instance together with the request and mediation session ids its adapter
     * reported; findReadyWaterfallCandidate only creates one with a non-null adapter, although the
     * field is nullable.
     */
    class FallbackCandidate(
        val placement: Placement,
        val adUnit: AdUnitModel,
        val networkModel: NetworkModel,
        val adapter: NetworkAdapter?,
        val requestId: String?,
        val mediationSessionId: String?
    )
}
