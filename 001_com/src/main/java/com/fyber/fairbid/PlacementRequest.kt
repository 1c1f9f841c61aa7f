/*
 * One request for a placement's ad. start first checks that the request is allowed (known
 * placement of the requested ad type with an ad unit, neither capped) and reuses a fill still
 * within its fill_cooldown_time. Otherwise it collects the bidding tokens of the programmatic
 * networks, starts the non-traditional networks, and runs the waterfall: the traditional networks
 * are fetched one at a time through their adapters, within the ad unit's tta, until one fills.
 * The waterfall audit then goes with the exchange auction to the ad unit's exchange_url; an
 * exchange or programmatic winner is loaded through AuctionSession, a TMN answer keeps the
 * waterfall fill. Without a winner the fallback modes on request (waterfall fill, exchange
 * fallback) are tried. The outcome, a WaterfallRequestContext, completes the returned future and
 * is reported as a fill or no-fill.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.FutureBinder
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.abstr.FetchCacheKeyPlacementIdProvider
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkInfo
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult
import com.fyber.fairbid.sdk.session.UserSessionTracker
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Holds everything one placement request needs and drives its parts in order: the request check
 * and cooldown reuse, the waterfall, the audit, the auction and the fallbacks. The asynchronous
 * steps run their listeners on executorService. fullscreenAdCloseTimestampTracker is shared with
 * the show side: start and reportRequestResult both remove this placement's entry from it.
 */
internal class PlacementRequest(
    val placement: Placement,
    private val adUnit: AdUnit,
    private val mediationConfig: MediationConfig,
    private val mediationRequest: MediationRequest,
    private val clockHelper: Utils.ClockHelper,
    private val analyticsReporter: MediationEventReporter,
    private val adapterPool: AdapterPool,
    private val impressionsStore: ImpressionsStore,
    private val executorService: ScheduledExecutorService,
    private val fullscreenAdCloseTimestampTracker: ClockedMapStore,
    private val idUtils: IdUtils,
    private val trackingIDsUtils: InstallIdProvider,
    private val privacyHandler: PrivacyHandler,
    private val screenUtils: ScreenUtils,
    private val userSessionTracker: UserSessionTracker,
    private val fetchResultFactory: FetchResult.Factory,
    private val exchangeFallback: ExchangeFallback,
    private val odtHandler: OdtIdRequester,
    private val analyticsDataHolder: DataHolder,
    private val user: IUser,
    private val placementIdProvider: FetchCacheKeyPlacementIdProvider
) {

    /**
     * Returns either a new future or, on cooldown reuse, the cached one. Only the new future gets
     * the fill or no-fill report. Only the waterfall path and the auction and fallback that follow
     * it produce a winner; the disallowed path sets a context without one.
     */
    fun start(
        onRequestStarted: RequestStartedListener,
        requestedAdType: Constants.AdType,
        placementsHandler: PlacementsHandler,
        programmaticNetworkInfoRetriever: ProgrammaticInfoRetriever
    ): SettableFuture<PlacementRequestResult> {
        val resultFuture = SettableFuture.create<PlacementRequestResult>()
        val startTime = clockHelper.currentTimeMillis
        // The reporting listener is added before any path can set the future, so every outcome set
        // on resultFuture, including a refused request, is reported on the executor.
        resultFuture.addListener({ result, _ ->
            if (result != null) reportRequestResult(result)
        }, executorService)

        if (!isRequestAllowed(requestedAdType)) {
            // A refused request completes at once with a context holding only the placement, ad
            // unit, request and times. It has no audit, winner or fallback event, and
            // onRequestStarted is not called.
            resultFuture.set(WaterfallRequestContext(placement, adUnit, mediationRequest, startTime, clockHelper.currentTimeMillis))
            return resultFuture
        }

        // A fill still within its cooldown is handed out again instead of requesting anew
        if (placement.adType != Constants.AdType.BANNER && !mediationRequest.isTestSuiteRequest &&
            !mediationRequest.isFallbackFillReplacer
        ) {
            // A missing future or an unset value skips reuse, so only a completed earlier request
            // can be handed out again.
            val cachedFuture = placementsHandler.getAuditResultFuture(placement.id, placement.adType)
            val cachedResult = cachedFuture?.getValueOrDefault(null) as WaterfallRequestContext?
            if (cachedResult != null && cachedResult.isFetchSuccessful) {
                // fill_cooldown_time is in seconds and defaults to 120, giving 120,000 ms.
                val cooldownMillis = cachedResult.adUnit.parameters["fill_cooldown_time", 120] * 1000L
                // cachedResult.fallbackValue is compared as a millisecond timestamp. With
                // fallbackValue 1,000,000 and the default cooldown, the fill is reused up to and
                // including time 1,120,000.
                if (clockHelper.currentTimeMillis <= cachedResult.fallbackValue + cooldownMillis) {
                    Logger.debug("PlacementRequest - placement ${placement.id} has a fill within its cooldown - returning it")
                    // The cooldown is reported back in seconds; the event's age is measured from
                    // the same fallbackValue.
                    reportFillCooldown(cachedResult, cooldownMillis / 1000)
                    // The cached future itself is returned. resultFuture is dropped unset, so no
                    // fill or no-fill event is sent and no new work starts.
                    return cachedFuture
                }
                // Once the cooldown is over, the placement's close timestamp is dropped, so this
                // request's report carries a null time_since_ad_closed.
                fullscreenAdCloseTimestampTracker.timestamps.remove(placement.id)
            }
        }

        // Called only once the request is allowed and no cached fill was reused.
        onRequestStarted.onRequestStarted(placement.id)

        // A programmatic model whose adapter is missing or not a ProgrammaticNetworkAdapter lands
        // in none of the three lists, because the traditional filter excludes every programmatic
        // model.
        val programmaticNetworks = adUnit.networkModels.filter {
            it.isProgrammatic && adapterPool.getAdapter(it.name, true) is ProgrammaticNetworkAdapter
        }
        // A model both programmatic and NON_TRADITIONAL with a programmatic adapter is in this
        // list and the programmatic one.
        val nonTraditionalNetworks = adUnit.networkModels.filter { it.networkType == NetworkType.NON_TRADITIONAL }
        val traditionalNetworks = adUnit.networkModels.filter {
            !it.isProgrammatic && it.networkType != NetworkType.NON_TRADITIONAL
        }

        // Token collection gets 3,000 ms. Its future is passed unresolved to the auction, so the
        // waterfall never waits on it.
        val programmaticNetworkInfos =
            programmaticNetworkInfoRetriever.fetchProgrammaticNetworks(programmaticNetworks, mediationRequest, 3_000L)
        val nonTraditionalRequest = NonTraditionalNetworksRequest(
            mediationRequest, placement, nonTraditionalNetworks, adapterPool, impressionsStore, screenUtils,
            fetchResultFactory, analyticsReporter, clockHelper, executorService, placementIdProvider
        )
        // Non-traditional fetches run alongside the waterfall and are cut off when buildAudit
        // runs.
        nonTraditionalRequest.fetchNonTraditionalNetworks()

        val waterfallStates = ArrayList<AdapterFetchState>()
        val waterfallResult = SettableFuture.create<NetworkResult?>()
        // A fast first request skips the waterfall: the winner is null at once, the audit has no
        // waterfall steps, and the auction still runs.
        if (mediationRequest.isFastFirstRequest) {
            waterfallResult.set(null)
        } else {
            postBusMessage(20, placement.id, placement.id)
            // tta is in seconds (default 60) and counts from startTime, so the time already spent,
            // for instance on the cooldown check, comes out of it. With startTime 10,000 the
            // deadline is 70,000.
            val deadline = startTime + adUnit.parameters["tta", 60] * 1000L
            fetchNext(traditionalNetworks.iterator(), waterfallStates, deadline, waterfallResult)
        }

        // Runs once the waterfall settles, with its fill or null.
        waterfallResult.addListener({ waterfallWinner, _ ->
            val audit = buildAudit(waterfallStates, waterfallWinner, nonTraditionalRequest, startTime)
            // Without an exchange url, resolve gets an AuctionException, so only the fallback
            // modes can still yield a fill.
            if (adUnit.exchangeUrl.isEmpty()) {
                Logger.debug("PlacementRequest - Cannot run auction - no exchange url for placement ${placement.name}")
                resolve(audit, startTime, resultFuture, null, null, AuctionException("No auction run - there was no url"))
            } else {
                requestAuction(audit, startTime, resultFuture, programmaticNetworkInfos)
            }
        }, executorService)

        return resultFuture
    }

    /**
     * The checks run in this order and only the first failing one is logged. A dummy placement is
     * caught before it is asked about capping or ad type.
     */
    private fun isRequestAllowed(requestedAdType: Constants.AdType): Boolean {
        val reason = when {
            placement == Placement.DUMMY_PLACEMENT -> "The requested placement does not exist"
            placement.isCapped(impressionsStore) -> "Ad fetch not allowed for placement: \"${placement.name}\" - id: \"${placement.id}\""
            requestedAdType != placement.adType ->
                "The placement type \"${placement.adType}\" does not match the requested ad type \"$requestedAdType\""
            adUnit == AdUnitConfig.DUMMY_AD_UNIT -> "There are no ad units configured within the requested placement"
            // Any single capped rule of the ad unit refuses the request.
            adUnit.cappingRules.any { it.isCapped(adUnit.id, impressionsStore) } ->
                "Ad fetch not allowed for ad unit: \"${adUnit.name}\""
            else -> return true
        }
        Logger.debug("PlacementRequest - $reason")
        return false
    }

    /**
     * Fetches the waterfall's networks in order until one fills or the tta deadline passes; done
     * gets the fill's network result, or null.
     */
    private fun fetchNext(
        networks: Iterator<NetworkModel>,
        states: MutableList<AdapterFetchState>,
        deadline: Long,
        done: SettableFuture<NetworkResult?>
    ) {
        // The time left is recomputed at each step, so each network gets only what remains. With
        // deadline 70,000 and now 65,500, the next fetch gets 4,500 ms.
        val remaining = deadline - clockHelper.currentTimeMillis
        // An exhausted list and a passed deadline end the waterfall the same way, as no fill.
        if (!networks.hasNext() || remaining <= 0) {
            done.set(null)
            return
        }
        val networkModel = networks.next()
        // Lookups on the shared pool are synchronized on the pool; buildAudit does the same.
        val adapter = synchronized(adapterPool) { adapterPool.getAdapter(networkModel.name, true) }
        // Each step records a state starting as adapterNotStarted, which is what a missing or
        // failed adapter keeps in the audit.
        val state = AdapterFetchState(adapter, networkModel, fetchResultFactory.adapterNotStarted, fetchResultFactory)
        states.add(state)
        // Networks skipped here, or for capping or an unsupported ad type, take no fetch time and
        // go straight to the next model.
        if (adapter == null || adapter.hasAdapterFailedToStart()) {
            analyticsReporter.reportTpnFetchAdapterNotStarted(
                mediationRequest, networkModel,
                MapValueUtils.getValueOrUnknown(adapterPool.startFailureReasons, networkModel.name)
            )
            fetchNext(networks, states, deadline, done)
            return
        }
        // Capping is checked per network model after the adapter check, and is recorded as a
        // capped result.
        if (networkModel.isCapped(impressionsStore)) {
            state.setFetchResult(fetchResultFactory.capped)
            analyticsReporter.reportTpnFetchSkipped(mediationRequest, networkModel, "Capped")
            fetchNext(networks, states, deadline, done)
            return
        }
        val fetchOptions = FetchOptions(
            AdRequestConfig(networkModel.name, placement.adType, screenUtils).apply {
                placement = this@PlacementRequest.placement
                networkInstanceId = networkModel.instanceId
                requestId = mediationRequest.requestId
                mediationSessionId = mediationRequest.mediationSessionId
                isTestSuiteRequest = mediationRequest.isTestSuiteRequest
                internalBannerOptions = mediationRequest.internalBannerOptions
            },
            null
        )
        // An adapter that cannot serve these options is recorded as UNSUPPORTED_AD_TYPE without
        // being fetched.
        if (!adapter.isFetchSupported(fetchOptions)) {
            state.setFetchResult(
                fetchResultFactory.getFailedFetchResult(
                    FetchFailure(RequestFailure.UNSUPPORTED_AD_TYPE, "The ${adapter.marketingName} adapter does not support ${fetchOptions.adType} yet.")
                )
            )
            analyticsReporter.reportTpnFetchUnsupportedAdType(mediationRequest, networkModel, "Unsupported ad type")
            fetchNext(networks, states, deadline, done)
            return
        }
        // The fetch is started before the attempt is reported.
        val fetchRequest = adapter.fetch(fetchOptions)
        analyticsReporter.reportTpnFetchAttempt(networkModel, mediationRequest)
        // The wait is bounded by the remaining tta. A timeout or a failed future reaches the
        // listener with a null result.
        FutureBinder.withTimeout(fetchRequest.fetchResultFuture, executorService, remaining, TimeUnit.MILLISECONDS)
            .addListener({ result, error ->
                val now = clockHelper.currentTimeMillis
                // elapsed is now minus the fetch request's timeout value.
                val elapsed = now - fetchRequest.timeout
                when {
                    // No result is recorded as a timeout. This is what buildAudit later reads to
                    // choose TIMEOUT over NO_FILL.
                    result == null -> {
                        state.setFetchResult(fetchResultFactory.timeout)
                        analyticsReporter.reportTpnFetchTimeout(mediationRequest, networkModel, elapsed, fetchRequest.forced)
                        Logger.debug("PlacementRequest - ${networkModel.name} did not answer - ${error?.message}")
                        fetchNext(networks, states, deadline, done)
                    }

                    // The first successful fetch stops the waterfall. Its result carries the
                    // model's cpm, pricing value and the adapter's demand source.
                    result.isSuccess -> {
                        state.setFetchResult(result)
                        analyticsReporter.reportTpnFetchFill(mediationRequest, networkModel, elapsed, fetchRequest.forced, now - result.time)
                        done.set(
                            NetworkResult.Builder(result, networkModel, adapter, mediationRequest.requestId)
                                .setCpm(networkModel.cpm)
                                .setPricingValue(networkModel.pricingValue)
                                .setDemandSource(adapter.demandSourceForInstanceName(networkModel.name))
                                .build()
                        )
                    }

                    else -> {
                        state.setFetchResult(result)
                        val errorType = result.fetchFailure?.errorType
                        // A plain NO_FILL is reported without a message; every other failure
                        // passes its message.
                        analyticsReporter.reportTpnFetchNoFill(
                            mediationRequest, networkModel, elapsed, fetchRequest.forced, now - result.time,
                            if (errorType == RequestFailure.NO_FILL) null else result.fetchFailure?.message
                        )
                        fetchNext(networks, states, deadline, done)
                    }
                }
            }, executorService)
    }

    /**
     * Ends the non-traditional fetches and builds the audit sent with the auction: the waterfall
     * steps followed by the non-traditional ones; the winner is the best priced fill among the
     * waterfall fill and the non-traditional fills.
     */
    private fun buildAudit(
        waterfallStates: List<AdapterFetchState>,
        waterfallWinner: NetworkResult?,
        nonTraditionalRequest: NonTraditionalNetworksRequest,
        startTime: Long
    ): WaterfallAuditResult {
        // The non-traditional request is flagged cancelled before its pending fetches are read.
        nonTraditionalRequest.isCancelled.set(true)
        // Each pending fetch is read with fetchResultFactory.timeout as the default, so a fetch
        // still in flight enters the audit as a timeout.
        val nonTraditionalStates = nonTraditionalRequest.pendingFetches.map { (networkModel, fetchRequest) ->
            AdapterFetchState(
                synchronized(adapterPool) { adapterPool.getAdapter(networkModel.name, true) },
                networkModel,
                FutureBinder.getOrDefault(fetchRequest.fetchResultFuture, fetchResultFactory.timeout),
                fetchResultFactory
            )
        }
        // maxByOrNull keeps the first of equal cpms, so the waterfall fill, listed first, beats a
        // non-traditional fill of the same cpm. With waterfall cpm 2.0 and a non-traditional fill
        // at 2.5, the non-traditional fill wins.
        val winner = (listOfNotNull(waterfallWinner) + nonTraditionalStates.filter { it.isAvailable }
            .map { it.resultFor(mediationRequest, true) }).maxByOrNull { it.cpm }
        val endTime = clockHelper.currentTimeMillis
        val finishState = when {
            winner != null -> WaterfallFinishState.FILL
            // TIMEOUT needs no winner and a timed-out waterfall step; non-traditional timeouts are
            // not counted.
            waterfallStates.any { it.fetchResult.fetchFailure?.errorType == RequestFailure.TIMEOUT } -> WaterfallFinishState.TIMEOUT
            else -> WaterfallFinishState.NO_FILL
        }
        postBusMessage(17, placement.id, finishState)
        // The same combined list is passed for both state arguments.
        val states = waterfallStates + nonTraditionalStates
        return WaterfallAuditResult(placement, adUnit, mediationRequest, winner, startTime, endTime, states, states)
    }

    private fun requestAuction(
        audit: WaterfallAuditResult,
        startTime: Long,
        resultFuture: SettableFuture<PlacementRequestResult>,
        programmaticNetworkInfos: SettableFuture<ArrayList<ProgrammaticNetworkInfo>>
    ) {
        // The auction timeout is in seconds, matching the TimeUnit.SECONDS wait below.
        val auctionTimeout = adUnit.getAuctionTimeout()
        // The agent receives the token future still pending, together with the ad unit, exchange
        // data and shared pool and executor.
        val auctionFuture = AuctionAgent(
            mediationRequest,
            programmaticNetworkInfos,
            placement,
            adUnit,
            mediationConfig.exchangeData,
            adapterPool,
            executorService,
            clockHelper,
            idUtils,
            analyticsReporter,
            false,
            false,
            null,
            SettableFuture.create(),
            analyticsDataHolder
        ).requestAuction(
            adUnit.exchangeUrl,
            auctionTimeout,
            audit,
            AdTypeConfigs.forAdType(mediationConfig.sdkConfiguration, placement.adType)["disable_marketplace", false],
            userSessionTracker,
            trackingIDsUtils,
            privacyHandler,
            user.isChild,
            odtHandler,
            user
        )
        // This outer wait caps the whole auction. On expiry the result is null and the else branch
        // resolves with the timeout error.
        FutureBinder.withTimeout(auctionFuture, executorService, auctionTimeout.toLong(), TimeUnit.SECONDS)
            .addListener({ auctionResult, error ->
                when (auctionResult) {
                    is MarketplaceAuctionResult, is PmnAdData -> AuctionSession(
                        placement, adUnit, mediationRequest, adapterPool, screenUtils, fetchResultFactory,
                        analyticsReporter, clockHelper, executorService, false,
                        ObjectLogger("AuctionSession", this) { "${placement.adType} - ${placement.name} - $it" }
                    ).load(auctionResult).addListener({ networkResult, loadError ->
                        resolve(audit, startTime, resultFuture, auctionResult, networkResult, loadError)
                    }, executorService)

                    // The exchange defers to the waterfall's fill
                    is TrackedAuctionResult -> resolve(audit, startTime, resultFuture, auctionResult, audit.networkResult, null)

                    else -> resolve(audit, startTime, resultFuture, auctionResult, null, error ?: AuctionException("No fill"))
                }
            }, executorService)
    }

    /**
     * A successful network result wins. Otherwise, unless this is a test suite request or a
     * fallback fill replacer, the fallback modes on request are tried in order.
     */
    private fun resolve(
        audit: WaterfallAuditResult,
        startTime: Long,
        resultFuture: SettableFuture<PlacementRequestResult>,
        auctionResult: AuctionResult?,
        networkResult: NetworkResult?,
        error: Throwable?
    ) {
        // The auction answer is kept with the outcome only when it is an AuctionBaseAd.
        val bidResponse = auctionResult as? AuctionBaseAd
        // A loaded winner ends the request with FallbackDefaults.DEFAULT as its fallback event.
        if (networkResult != null && networkResult.fetchResult.isSuccess) {
            resultFuture.set(
                WaterfallRequestContext(
                    placement, adUnit, mediationRequest, startTime, clockHelper.currentTimeMillis, audit, bidResponse,
                    exchangeFallback, networkResult, FallbackDefaults.DEFAULT
                )
            )
            return
        }
        error?.let { Logger.debug("PlacementRequest - no auction winner - ${it.message}") }
        // An AdapterException2 with a fallbackOnError sets the reason. Otherwise no result gives
        // AUCTION, a programmatic result PMN, and any other result EXCHANGE.
        val reason = (error as? AdapterException2)?.fallbackOnError ?: when {
            networkResult == null -> FallbackReason.AUCTION
            networkResult.networkModel.isProgrammatic -> FallbackReason.PMN
            else -> FallbackReason.EXCHANGE
        }
        var winner: NetworkResult? = null
        var fallbackEvent: FallbackEvent? = null
        // Test suite requests and fallback fill replacers skip every fallback and end with no
        // winner.
        if (!mediationRequest.isTestSuiteRequest && !mediationRequest.isFallbackFillReplacer) {
            // Modes are tried in the order fallbackModes gives, and the first successful fill
            // stops the loop. A mode whose placement check fails is passed over.
            for (mode in fallbackModes(audit)) {
                if (mode == FallbackMode.EXCHANGE && placement.canFallbackToExchange()) {
                    // Only a successful exchange fallback load counts as a winner; the callback
                    // passed is empty.
                    winner = exchangeFallback.load(mediationRequest) {}?.takeIf { it.fetchResult.isSuccess }
                    fallbackEvent = UnavailableResult(reason)
                } else if (mode == FallbackMode.WATERFALL && placement.canFallbackToMediation()) {
                    winner = audit.getBestResult()?.takeIf { it.fetchResult.isSuccess }
                    fallbackEvent = WaterfallFallback(reason)
                }
                if (winner != null) {
                    // fallbackEvent is set in the same branch that sets winner, so it is present
                    // here.
                    analyticsReporter.reportAuctionFallback(winner.networkModel, adUnit, mediationRequest, fallbackEvent!!)
                    break
                }
            }
        }
        // Without a winner the context gets no fallback event, and reportRequestResult then
        // reports the defaults.
        resultFuture.set(
            WaterfallRequestContext(
                placement, adUnit, mediationRequest, startTime, clockHelper.currentTimeMillis, audit, bidResponse,
                exchangeFallback, winner, if (winner != null) fallbackEvent else null
            )
        )
    }

    /**
     * Banners only fall back to the waterfall. PRICE tries the exchange fallback first when its
     * price is at least the waterfall fill's.
     */
    private fun fallbackModes(audit: WaterfallAuditResult): List<FallbackMode> {
        // The mode comes from the ad unit's fallback_mode_on_request, defaulting to
        // FallbackModeDefaults.ON_REQUEST.
        val mode = adUnit.parameters["fallback_mode_on_request", FallbackModeDefaults.ON_REQUEST]
        if (placement.adType == Constants.AdType.BANNER) {
            // Banners never try the exchange fallback; NONE gives them no fallback at all.
            return if (mode == FallbackMode.NONE) emptyList() else listOf(FallbackMode.WATERFALL)
        }
        return when (mode) {
            FallbackMode.WATERFALL -> listOf(FallbackMode.WATERFALL, FallbackMode.EXCHANGE)
            FallbackMode.EXCHANGE -> listOf(FallbackMode.EXCHANGE, FallbackMode.WATERFALL)
            FallbackMode.PRICE -> {
                // Without an exchange fallback price, PRICE tries only the waterfall.
                val exchangePrice = exchangeFallback.price
                when {
                    exchangePrice == null -> listOf(FallbackMode.WATERFALL)
                    // Without a waterfall fill the comparison is against 0.0, so any price puts
                    // the exchange first. With price 1.5 against a pricingValue of 1.2, the
                    // difference is 0.3, so the exchange goes first.
                    exchangePrice - (audit.networkResult?.networkModel?.pricingValue ?: 0.0) >= 0.0 ->
                        listOf(FallbackMode.EXCHANGE, FallbackMode.WATERFALL)
                    else -> listOf(FallbackMode.WATERFALL, FallbackMode.EXCHANGE)
                }
            }
            else -> emptyList()
        }
    }

    private fun reportRequestResult(result: PlacementRequestResult) {
        // Every path of start sets a WaterfallRequestContext, which this cast relies on.
        val context = result as WaterfallRequestContext
        val hasFill = context.isFetchSuccessful
        val now = clockHelper.currentTimeMillis
        val event = analyticsReporter.applyAutoRequestFlag(
            analyticsReporter.eventFactory.createEvent(
                if (hasFill) AnalyticsEventType.AD_REQUEST_FILL else AnalyticsEventType.AD_REQUEST_NO_FILL
            ),
            placement.adType,
            placement.id
        )
        MediationEventReporter.applyRequestResult(event, context)
        event.consentInfo = analyticsReporter.privacyParamsFactory.consentInfo
        // Latency counts from the mediation request's timeStartedAt, not from this request's
        // startTime.
        event.params["latency"] = now - context.mediationRequest.timeStartedAt
        // tta is reported in seconds as configured, 60 when unset.
        event.params["tta"] = adUnit.parameters["tta", 60]
        event.params["fast_first_request"] = context.mediationRequest.isFastFirstRequest
        // Only full-screen placements report the time since their last ad closed; reading the
        // timestamp also removes it.
        if (placement.adType != Constants.AdType.BANNER) {
            // -123 marks a billable impression whose ad has not been closed yet
            val closeTimestamp = fullscreenAdCloseTimestampTracker.timestamps.remove(placement.id) as Long?
            event.params["time_since_ad_closed"] = when (closeTimestamp) {
                // No recorded close gives null, as after a cooldown expiry cleared it.
                null -> null
                -123L -> 0L
                else -> now - closeTimestamp
            }
        }
        if (hasFill) {
            // ecpm is sent only with a fill.
            event.params["ecpm"] = MediationEventReporter.extractEcpm(context.networkResult)
        }
        // A context without a fallback event reports the defaults.
        val fallbackEvent = context.fetchState ?: FallbackDefaults.DEFAULT
        event.params["fallback"] = fallbackEvent.fallback
        event.params["fallback_name"] = fallbackEvent.fallbackName
        event.params["fallback_reason"] = fallbackEvent.fallbackReason?.description
        SenderUtils.dispatch(analyticsReporter.eventSender, event, "event", event, false)
    }

    private fun reportFillCooldown(cachedResult: WaterfallRequestContext, cooldownSeconds: Long) {
        // A reuse is reported as its own FILL_COOLDOWN event instead of a fill.
        val event = analyticsReporter.applyAutoRequestFlag(
            analyticsReporter.eventFactory.createEvent(AnalyticsEventType.FILL_COOLDOWN),
            placement.adType,
            placement.id
        )
        MediationEventReporter.applyRequestResult(event, cachedResult)
        event.consentInfo = analyticsReporter.privacyParamsFactory.consentInfo
        // age is how long ago the reused fill happened, in milliseconds from its fallbackValue.
        event.params["age"] = clockHelper.currentTimeMillis - cachedResult.fallbackValue
        // The cooldown is sent in seconds.
        event.params["fill_cooldown_time"] = cooldownSeconds
        SenderUtils.dispatch(analyticsReporter.eventSender, event, "event", event, false)
    }

    /**
     * Test Suite placement screen messages: 20 when the waterfall starts, 17 when it ends.
     */
    private fun postBusMessage(what: Int, placementId: Int, obj: Any) {
        // A message is built only when a receiver is registered for this code. It goes to the
        // main-thread bus with the placement id in arg1.
        if (EventBus.hasReceivers(what)) {
            val eventBusMainThread = EventBus.eventBusMainThread
            val message = eventBusMainThread.obtainMessage(what)
            message.arg1 = placementId
            message.obj = obj
            eventBusMainThread.sendMessage(message)
        }
    }
}
