/*
 * Picks a substitute fill when a placement's normal request yields nothing, walking an ordered
 * list of fallback modes and stopping at the first one that produces a ready ad. Waterfall modes
 * reuse a non-programmatic network in the placement's default ad unit whose adapter already
 * reports ready. The exchange mode uses the exchange fallback kept in the exchange handler's
 * request map, keyed by ad type and placement id. tryFallbackModes only reports a hit
 * synchronously through a listener. runFallbackModes builds a full request context, with an audit
 * of fetch states, and delivers it or null through a result callback, sometimes from the executor
 * thread. Any mode the checker rejects, or that finds nothing, is dropped and the rest of the list
 * is tried in order.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.FutureBinder
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.abstr.FetchCacheKeyPlacementIdProvider
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * All collaborators are injected. Every adapter lookup in this class synchronizes on the pool
 * object, so it is excluded from other code that locks the same pool.
 */
internal class UnavailabilityFallbackHandler(
    val placementsHandler: PlacementsHandler,
    private val adapterPool: AdapterPool,
    private val fetchResultFactory: FetchResult.Factory,
    private val clockHelper: Utils.ClockHelper,
    private val exchangeFallbackHandler: MediationDependencies,
    private val mediationConfig: MediationConfig,
    private val executorService: ScheduledThreadPoolExecutor,
    private val placementIdProvider: FetchCacheKeyPlacementIdProvider
) {

    /**
     * Looks through the networks of the placement's default ad unit, skipping programmatic ones,
     * and returns the first one whose adapter reports it as ready.
     *
     * @return the [AdPlacementInfo] of the first ready network, or null if no network is ready.
     */
    fun findReadyNetwork(placement: Placement): AdPlacementInfo? {
        val placementResponse = placement.defaultAdUnit
        for (networkModel in placementResponse.networkModels) {
            // Programmatic entries are skipped, so this method never returns one of them, even if
            // its adapter is ready.
            if (networkModel.isProgrammatic()) {
                continue
            }
            // Every lookup here passes true as the second argument. A null adapter makes the safe
            // call below yield null, so that network is passed over.
            val networkAdapter = synchronized(adapterPool) { adapterPool.getNetworkAdapter(networkModel.name, true) }
            // The lambda receives the adapter's fetch state and copies its ad request id and
            // mediation session id into the info. A null result means this network is not ready,
            // and the loop continues.
            val adPlacementInfo = networkAdapter?.isReadyWithExtraInfo(
                networkModel.adType,
                networkModel.instanceId,
                placementIdProvider.placementIdForSharedInstances(networkModel, placement)
            ) { fsm ->
                AdPlacementInfo(
                    placement,
                    placementResponse,
                    networkModel,
                    networkAdapter,
                    fsm.options.adRequest.requestId,
                    fsm.options.adRequest.mediationSessionId
                )
            }

            if (adPlacementInfo != null) {
                return adPlacementInfo
            }
        }
        // Null tells both fallback entry points that the waterfall mode found nothing, so they
        // move on to the next mode.
        return null
    }

    /**
     * Builds one fetch state per non-programmatic network of the ad unit, each starting from a
     * failed result marked not yet requested. Where an adapter reports a ready fetch, that state
     * is overwritten with the fetch's result. The list feeds the waterfall audit of a fallback
     * fill.
     */
    fun buildFetchStates(adUnit: AdUnitConfig, placement: Placement) =
        fetchResultFactory.getFailedFetchResult(FetchFailure(RequestFailure.NOT_YET_REQUESTED, "Not yet requested"))
            .let { failedFetchResult ->
                val fetchableNetworks = adUnit.networkModels.filter { !it.isProgrammatic() }

                fetchableNetworks.map {
                    val networkAdapter = synchronized(adapterPool) { adapterPool.getNetworkAdapter(it.name, true) }
                    // The failed result is created once and the same instance is handed to every
                    // state. The non-null assertion throws if the factory returned null.
                    AdapterFetchState(networkAdapter, it, failedFetchResult!!, fetchResultFactory).apply {
                        // A missing adapter, or a null value from getValue (which is given null as
                        // its default), skips setFetchResult and leaves the not-yet-requested
                        // result in place.
                        networkAdapter?.isReadyWithExtraInfo(
                            it.adType,
                            it.getInstanceId(),
                            placementIdProvider.placementIdForSharedInstances(it, placement)
                        ) { fetchSS ->
                            fetchSS.fetchFuture.getValueOrDefault(null)
                        }?.let { fetchResult ->
                            setFetchResult(fetchResult)
                        }
                    }
                }
            }

    /**
     * Checks the modes in order without loading anything and returns true as soon as one has an ad
     * ready, after telling the listener which network would fill. Example: with [EXCHANGE,
     * WATERFALL], an exchange fetch that is not available and a ready waterfall network, the
     * exchange branch yields false. The recursive call on [WATERFALL] then notifies the listener
     * and returns true.
     */
    fun tryFallbackModes(
        placement: Placement,
        fallbackModes: List<FallbackMode>,
        callback: FallbackListener?
    ): Boolean {
        // An empty list ends the recursion with false.
        val fallbackMode = fallbackModes.firstOrNull() ?: return false

        return when {
            // A mode the checker rejects is skipped without being tried.
            FallbackModeChecker.canFallback(fallbackMode, placement) -> {
                val fallbackFound = when (fallbackMode) {
                    FallbackMode.WATERFALL -> {
                        val adPlacementInfo = findReadyNetwork(placement)
                        adPlacementInfo?.let {
                            callback?.onFallback(
                                it.networkModel,
                                WaterfallFallback(FallbackReason.UNAVAILABLE),
                                it.instanceId,
                                it.adId
                            )
                        }
                        adPlacementInfo != null
                    }
                    FallbackMode.EXCHANGE -> {
                        // The exchange fallback counts only when it exists, its fetch status is
                        // non-null, and that status reports available.
                        val exchangeFallback = exchangeFallbackHandler.requestMap[Pair(placement.adType, placement.id)]
                        val fetchResult = exchangeFallback?.state
                        if (exchangeFallback != null && fetchResult != null && fetchResult.isAvailable) {
                            // The price comes from the auction's ad response when there is one.
                            // Otherwise it comes from a fresh bid response stamped with the
                            // current time.
                            val baseAdResponse =
                                exchangeFallback.displayAd?.let { it.auctionData }
                                    ?: BidResponse(clockHelper.currentTimeMillis)

                            // Builds a synthetic network model for the exchange fill, using the
                            // placement's ad type, id and name and the ad response's pricing
                            // value. The other positional values are the same constants used in
                            // loadExchangeFallback.
                            val networkModel = NetworkModel(
                                Network.FYBERMARKETPLACE.canonicalName,
                                -1,
                                placement.adType,
                                NetworkType.FYBER_MARKET_PLACE,
                                placement.id,
                                placement.name + "",
                                emptyList(),
                                emptyMap<String, Any>(),
                                0.0,
                                baseAdResponse.price,
                                0.0,
                                0.0,
                                NetworkInstanceConfig.DEFAULT,
                                0
                            )

                            val mediationRequest = exchangeFallback.mediationRequest
                            callback?.onFallback(
                                networkModel,
                                UnavailableResult(FallbackReason.UNAVAILABLE),
                                mediationRequest?.requestId,
                                mediationRequest?.mediationSessionId
                            )

                            true
                        } else false
                    }
                    // These modes never count as a hit here, so the search goes on with the rest
                    // of the list. This holds even though runFallbackModes does act on
                    // WATERFALL_BANNER_ONLY and WATERFALL_FOR_EXCHANGE.
                    FallbackMode.WATERFALL_BANNER_ONLY, FallbackMode.NONE, FallbackMode.WATERFALL_FOR_EXCHANGE -> false
                }
                // Short-circuits, so later modes are checked only when this one found nothing.
                fallbackFound || tryFallbackModes(placement, fallbackModes.drop(1), callback)
            }
            else -> tryFallbackModes(placement, fallbackModes.drop(1), callback)
        }
    }

    /**
     * The asynchronous counterpart that actually prepares a fill. It hands the chosen network to
     * fillCallback and ends each run by calling resultCallback once, with a request context or
     * null. Each rejected or empty mode recurses on the list minus its head. After the exchange
     * branch, the rest of the run continues on the executor thread, so the callback may arrive
     * there.
     */
    fun runFallbackModes(
        startTimestamp: Long,
        placement: Placement,
        adUnit: AdUnitConfig,
        fallbackModes: List<FallbackMode>,
        fillCallback: FunctionAdapterWrapper,
        resultCallback: FallbackCallback
    ) {
        // Inside the with block, this is the head mode, or null when the list is empty.
        with(fallbackModes.firstOrNull()) {
            if (this == null) {
                Logger.debug("UnavailabilityFallbackHandler - No fallback fill found for [${placement.id} - ${placement.adType}]")
                // An exhausted list reports null, meaning no fallback fill.
                resultCallback.onResult(null)

            } else if (!FallbackModeChecker.canFallback(this, placement)) {
                Logger.debug("UnavailabilityFallbackHandler - Can't fallback for mode $this. Continue with the next one...")

                runFallbackModes(startTimestamp, placement, adUnit, fallbackModes.drop(1), fillCallback, resultCallback)

            } else {
                Logger.debug("UnavailabilityFallbackHandler - Unavailability fallback is possible, " +
                        "proceeding with fallback mode $this...")

                when (this) {
                    // Both waterfall variants take the same path: they use the first ready network
                    // from findReadyNetwork.
                    FallbackMode.WATERFALL, FallbackMode.WATERFALL_BANNER_ONLY -> {
                        val adPlacementInfo = findReadyNetwork(placement)
                        if (adPlacementInfo != null) {
                            val networkModel = adPlacementInfo.networkModel

                            // A fresh mediation request is prepared for this fill. Its request id,
                            // not the id in the ready network's info, goes into the network
                            // result, the audit and the context.
                            val mediationRequest = MediationRequestUtils.applyPlacementSettings(
                                MediationRequest(placement.adType, placement.id), mediationConfig, placementsHandler
                            )

                            // The network result is built on the factory's success result, with
                            // CPM and pricing value from the network model. When the builder has
                            // an adapter, it also gets the adapter's demand source for the network
                            // name.
                            val fetchResultWaterfall = fetchResultFactory.success

                            val networkResultWaterfall = NetworkResult.Builder(
                                fetchResultWaterfall,
                                networkModel,
                                adPlacementInfo.networkAdapter,
                                mediationRequest.requestId
                            ).apply {
                                setCpm(networkModel.cpm)
                                setPricingValue(networkModel.pricingValue)
                                networkAdapter?.let {
                                    setDemandSource(
                                        it.demandSourceForInstanceName(
                                            networkModel.name
                                        )
                                    )
                                }
                            }.build()

                            Logger.debug("UnavailabilityFallbackHandler - Waterfall fill [${networkModel.instanceId} - ${networkModel.name}] " +
                                    "found and ready, proceeding...")

                            // The ad response here is always a blank bid response stamped with the
                            // current time, unlike the exchange path, which prefers the auction's
                            // response.
                            val baseAdResponse = BidResponse(clockHelper.currentTimeMillis)
                            val fallback = WaterfallFallback(FallbackReason.UNAVAILABLE)

                            // fillCallback receives the chosen network, with the waterfall
                            // fallback marker, before resultCallback is called.
                            fillCallback.function(networkModel, mediationRequest, baseAdResponse, fallback)

                            val placementResponse = placement.defaultAdUnit
                            // The audit covers every non-programmatic network of the default ad
                            // unit, bounded by startTimestamp and the current time.
                            val fetchStates = buildFetchStates(placementResponse, placement)
                                val audit = WaterfallAuditResult(
                                    placement,
                                    placementResponse,
                                    mediationRequest,
                                    null,
                                    startTimestamp,
                                    clockHelper.currentTimeMillis,
                                    null,
                                    fetchStates
                                )

                            // The context takes placement and ad unit from the ready info rather
                            // than from the adUnit parameter. It also carries whatever exchange
                            // fallback is stored for this placement, which may be null.
                            resultCallback.onResult(
                                WaterfallRequestContext(
                                    adPlacementInfo.placement,
                                    adPlacementInfo.adUnit,
                                    mediationRequest,
                                    startTimestamp,
                                    clockHelper.currentTimeMillis,
                                    audit,
                                    null,
                                    exchangeFallbackHandler.requestMap[Pair(
                                        placement.adType,
                                        placement.id
                                    )],
                                    networkResultWaterfall,
                                    fallback
                                )
                            )
                        } else {
                            Logger.debug("UnavailabilityFallbackHandler - No waterfall fill found, proceeding...")
                            // No network is ready, so the next mode is tried.
                            runFallbackModes(startTimestamp, placement, adUnit, fallbackModes.drop(1), fillCallback, resultCallback)
                        }
                    }
                    FallbackMode.EXCHANGE -> {
                        val exchange =
                            exchangeFallbackHandler.requestMap[Pair(placement.adType, placement.id)]
                        if (exchange != null) {
                            // Loading the exchange fill runs on the executor, so this method
                            // returns before any result. When the load gives null, the remaining
                            // modes also run on that thread.
                            executorService.execute {
                                loadExchangeFallback(placement, exchange, fillCallback, startTimestamp, adUnit)?.let {
                                    resultCallback.onResult(it)
                                } ?: run {
                                    Logger.debug("UnavailabilityFallbackHandler - No exchange fallback fill found, proceeding...")
                                    runFallbackModes(
                                        startTimestamp,
                                        placement,
                                        adUnit,
                                        fallbackModes.drop(1),
                                        fillCallback,
                                        resultCallback
                                    )
                                }
                            }
                        } else {
                            Logger.debug("UnavailabilityFallbackHandler - No exchange fallback fill found, proceeding...")
                            runFallbackModes(startTimestamp, placement, adUnit, fallbackModes.drop(1), fillCallback, resultCallback)
                        }
                    }
                    FallbackMode.WATERFALL_FOR_EXCHANGE -> {
                        Logger.debug("UnavailabilityFallbackHandler - Comparing prices to decide fallback order")
                        // Each side is priced only if the checker allows its own mode; otherwise
                        // its price stays null.
                        val waterfallPlacement = FallbackModeChecker.canFallback(FallbackMode.WATERFALL, placement).let {
                            if (it) placement else null
                        }
                        val adPlacementInfo = waterfallPlacement?.let {
                            findReadyNetwork(it)
                        }
                        val p0 = adPlacementInfo?.networkModel

                        val exchangePlacement = FallbackModeChecker.canFallback(FallbackMode.EXCHANGE, placement).let {
                            if (it) placement else null
                        }
                        val exchange = exchangePlacement?.let {
                            exchangeFallbackHandler.requestMap[Pair(placement.adType, placement.id)]
                        }
                        val p1 = exchange?.price

                        // exchange goes first when its price is at least the price of the waterfall fill
                        val fallbackModesWaterfallForExchange =
                            if (p1 != null && exchange != null) {
                                // A missing waterfall price counts as 0.0. Example: an exchange
                                // price of 1.5 against a waterfall price of 1.5 gives [EXCHANGE,
                                // WATERFALL], while 1.0 against 2.0 gives [WATERFALL, EXCHANGE].
                                // Without an exchange price, only WATERFALL is tried.
                                if ((p1.toDouble() - (p0?.pricingValue ?: 0.0)) >= 0) {
                                    listOf(FallbackMode.EXCHANGE, FallbackMode.WATERFALL)
                                } else {
                                    listOf(FallbackMode.WATERFALL, FallbackMode.EXCHANGE)
                                }
                            } else listOf(FallbackMode.WATERFALL)

                        Logger.debug("UnavailabilityFallbackHandler - Fallback modes from pricing - ${fallbackModesWaterfallForExchange.joinToString(",", "[", "]")}")

                        // The rest of the original list is dropped. The run restarts on this
                        // derived list, and reaching its end reports null.
                        runFallbackModes(
                            startTimestamp,
                            placement,
                            adUnit,
                            fallbackModesWaterfallForExchange,
                            fillCallback,
                            resultCallback
                        )
                    }
                    // NONE stops at once with null, ignoring any later modes.
                    FallbackMode.NONE -> resultCallback.onResult(null)
                }
            }
        }
    }

    /**
     * Loads the exchange fallback in the calling thread and returns a full request context when
     * the resulting fill succeeded, else null. fillCallback is called from the load lambda and,
     * after a successful fill, once more with the auction's ad response.
     */
    fun loadExchangeFallback(
        placement: Placement,
        exchange: ExchangeFallback,
        fillCallback: FunctionAdapterWrapper,
        startTimestamp: Long,
        adUnit: AdUnitConfig
    ): WaterfallRequestContext? {
        val mediationRequest = MediationRequestUtils.applyPlacementSettings(
            MediationRequest(placement.adType, placement.id), mediationConfig, placementsHandler
        )

        val unavailableResult = UnavailableResult(
            FallbackReason.UNAVAILABLE
        )

        // The lambda turns the cached ad into a synthetic exchange network model priced from the
        // ad's own response, or from a blank bid response stamped with the current time. A null
        // from load skips straight to the final null.
        exchange.load(mediationRequest) { cachedAd ->
            Logger.debug("UnavailabilityFallbackHandler - Loading the exchange fallback fill")

            val baseAdResponse =
                cachedAd.auctionData ?: BidResponse(clockHelper.currentTimeMillis)

            val networkModel = NetworkModel(
                Network.FYBERMARKETPLACE.canonicalName,
                -1,
                placement.adType,
                NetworkType.FYBER_MARKET_PLACE,
                placement.id,
                placement.name + "",
                emptyList(),
                emptyMap<String, Any>(),
                0.0,
                baseAdResponse.price,
                0.0,
                0.0,
                NetworkInstanceConfig.DEFAULT,
                0
            )

            fillCallback.function(
                networkModel,
                mediationRequest,
                baseAdResponse,
                unavailableResult
            )
        }?.let { fill ->
            if (fill.fetchResult.isSuccess) {
                // Only a successful fetch result produces a context; a failed one falls through to
                // null.
                Logger.debug("UnavailabilityFallbackHandler - Exchange fallback fill found, proceeding...")

                val placementResponse = placement.defaultAdUnit
                val fetchStates = buildFetchStates(placementResponse, placement)

                val waterfallAuditResult = WaterfallAuditResult(
                    placement,
                    placementResponse,
                    mediationRequest,
                    null,
                    startTimestamp,
                    clockHelper.currentTimeMillis,
                    null,
                    fetchStates
                )

                // The context carries the exchange itself and the fill as its network result. The
                // also block runs after the context is built but before it is returned.
                return WaterfallRequestContext(
                    placement,
                    adUnit,
                    mediationRequest,
                    startTimestamp,
                    clockHelper.currentTimeMillis,
                    waterfallAuditResult,
                    null,
                    exchange,
                    fill,
                    unavailableResult
                ).also {
                    if (exchange.displayAd == null) {
                        Logger.error("There an Exchange Fallback available but it has no auction response linked. This should never happen!")
                    }

                    // The pricing source is the same as in tryFallbackModes: the auction's ad
                    // response, else a fresh bid response.
                    val baseAdResponse =
                        exchange.displayAd?.let { it.auctionData }
                            ?: BidResponse(clockHelper.currentTimeMillis)

                    val networkModel = fill.networkModel
                    fillCallback.function(
                        networkModel,
                        mediationRequest,
                        baseAdResponse,
                        unavailableResult
                    )
                }
            }
        }

        // Reached when load gives null or the fill's fetch failed; runFallbackModes then tries the
        // next mode.
        return null
    }
}
