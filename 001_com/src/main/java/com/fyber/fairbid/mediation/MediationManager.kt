/*
 * Coordinates ad placement requests, availability checks and session handling for the mediation
 * SDK, sitting between callers, the placement handler, the adapter pool and the analytics
 * reporter. Construction attaches lifecycle listeners to the shared ad event stream, and start
 * then loads network adapters on the executor and registers session and auto-request listeners.
 * Requests go through requestPlacement, which records fast-first state, reports an analytics
 * event, deduplicates in-flight fetches per ad type and placement, and defers the real fetch until
 * the adapter pool's configurationFinished future completes. Finished fetches schedule expiration
 * timers, while availability checks can evict stale cached fills, start automatic re-requests or
 * fall back to other sources.
 */
package com.fyber.fairbid.mediation

import android.content.Context
import com.fyber.fairbid.ActiveUserReporter
import com.fyber.fairbid.AdExpiredEvent
import com.fyber.fairbid.AdSdk
import com.fyber.fairbid.AdapterAnalyticsListener
import com.fyber.fairbid.AdapterWrapper
import com.fyber.fairbid.AnalyticsEventListener
import com.fyber.fairbid.AnalyticsEventType
import com.fyber.fairbid.AnrReporter
import com.fyber.fairbid.AutoRequestCallback
import com.fyber.fairbid.AutoRequestController
import com.fyber.fairbid.AutoRequestLifecycleListener
import com.fyber.fairbid.AutoRequestMonitor
import com.fyber.fairbid.BackgroundSessionListener
import com.fyber.fairbid.BannerController
import com.fyber.fairbid.BannerController2
import com.fyber.fairbid.BannerLifecycleListener
import com.fyber.fairbid.BannerRefreshHandler
import com.fyber.fairbid.BannerRequestCallback
import com.fyber.fairbid.EmptyArrays
import com.fyber.fairbid.EventDispatchUtils
import com.fyber.fairbid.ExpirableRegistry
import com.fyber.fairbid.FallbackEvent
import com.fyber.fairbid.FallbackMode
import com.fyber.fairbid.FallbackWinnerListener
import com.fyber.fairbid.FastFirstRequestState
import com.fyber.fairbid.FetchCallback
import com.fyber.fairbid.FetchStartedEvent
import com.fyber.fairbid.FillInvalidatedEvent
import com.fyber.fairbid.ImpressionDataFactory
import com.fyber.fairbid.ImpressionDataImpl
import com.fyber.fairbid.ImpressionsStore
import com.fyber.fairbid.MediateRefreshCallback
import com.fyber.fairbid.MediateStartupCallback
import com.fyber.fairbid.MediationEventReporter
import com.fyber.fairbid.MediationProvider
import com.fyber.fairbid.MediationRequestUtils
import com.fyber.fairbid.NativeLifecycleEventConsumer
import com.fyber.fairbid.OdtIdRequester
import com.fyber.fairbid.OneDtIdConfig
import com.fyber.fairbid.PauseSignal2
import com.fyber.fairbid.PlacementEventDispatcher
import com.fyber.fairbid.PlacementExpirationTask
import com.fyber.fairbid.PlacementIdProviderHolder
import com.fyber.fairbid.PlacementLifecycleListener
import com.fyber.fairbid.PlacementRequestCallback
import com.fyber.fairbid.PlacementRequestResult
import com.fyber.fairbid.SdkInitializer
import com.fyber.fairbid.UnavailabilityFallbackHandler
import com.fyber.fairbid.WaterfallRequestContext
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.LossNotificationReason
import com.fyber.fairbid.common.concurrency.FutureBinder
import com.fyber.fairbid.common.concurrency.PauseSignal
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.http.connection.HttpClient
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.mediation.abstr.FetchCacheKeyPlacementIdProvider
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.adapter.AdapterScanner
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.mediation.adapter.marketplace.MarketplaceAdapter
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import com.fyber.fairbid.sdk.session.UserSessionTracker
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * Apart from ongoingFetches, all state lives in the injected collaborators; most callbacks
 * registered here run on executorService.
 */
internal class MediationManager(
    private val executorService: ScheduledThreadPoolExecutor,
    private val activityProvider: ContextReference,
    private val adLifecycleEventStream: PlacementEventDispatcher,
    private val clockHelper: Utils.ClockHelper,
    private val analyticsReporter: MediationEventReporter,
    private val autoRequestController: AutoRequestController,
    private val adapterPool: AdapterPool,
    private val mediationConfig: MediationConfig,
    private val userSessionTracker: UserSessionTracker,
    private val placementsHandler: PlacementsHandler,
    private val expirationManager: ExpirableRegistry,
    private val mediateEndpointHandler: SdkInitializer,
    private val unavailabilityFallbackHandler: UnavailabilityFallbackHandler,
    private val bannerController: BannerController2,
    private val onScreenAdTracker: OnScreenAdTracker,
    private val anrReporter: AnrReporter,
    private val odtHandler: OdtIdRequester,
    private val user: IUser,
    private val activeUserReporter: ActiveUserReporter,
    private val placementIdProvider: FetchCacheKeyPlacementIdProvider,
    private val availabilityChecker: PlacementIdProviderHolder,
    private val impressionsStore: ImpressionsStore
) : MediationProvider {

    /**
     * Sends one FillInvalidatedEvent per placement id on the shared event stream, in the set's
     * iteration order; an empty set sends nothing.
     */
    fun sendInvalidatedFillEvents(
        invalidatedFills: Set<Int>,
        adType: Constants.AdType
    ) {
        for (placementId in invalidatedFills) {
            adLifecycleEventStream.eventStream.sendEvent(FillInvalidatedEvent(adType, placementId))
        }
    }

    /**
     * Re-requests only the invalidated placements whose auto-request flag is on. Each one gets a
     * fresh MediationRequest marked as automatic and goes through requestPlacement with no fetch
     * callback, so the usual analytics, deduplication and expiration handling apply.
     */
    fun autoRequestInvalidatedFills(
        invalidatedFills: Set<Int>,
        adType: Constants.AdType
    ) {
        invalidatedFills
            .filter { autoRequestController.isAutoRequestEnabled(it) }
            .forEach { placementId ->
                val request = MediationRequest(adType, placementId)
                request.setAutoRequest()
                requestPlacement(request, null)
            }
    }

    /**
     * Builds a new request from the given one and marks the new one as automatic before handing it
     * to requestPlacement; checkAvailability calls this when a cached fill is no longer ready.
     */
    fun requestAutomatic(mediationRequest: MediationRequest) {
        val request = MediationRequest(mediationRequest)
        request.setAutoRequest()
        requestPlacement(request, null)
    }

    /**
     * Initializes all available network adapters.
     * @param context the application context to use for adapters.
     */
    fun start(context: Context) {
        // Both analytics listeners receive stream events on executorService.
        val analyticsEventListener = AnalyticsEventListener(executorService, analyticsReporter, clockHelper)
        val adapterAnalyticsListener = AdapterAnalyticsListener(analyticsReporter, adapterPool, executorService)
        adLifecycleEventStream.eventStream.addListener(analyticsEventListener, executorService)
        adLifecycleEventStream.eventStream.addListener(adapterAnalyticsListener, executorService)

        // Adapter loading is asynchronous, so start returns before any adapter is in the pool;
        // loadAdapters ends by issuing the startup mediate request.
        executorService.execute {
            loadAdapters(context)
        }

        // Register the BackgroundSessionListener into the SDK session
        activityProvider.backgroundSignal.listeners.add(BackgroundSessionListener(this))

        Logger.debug("Registering the autorequest restarter for this session")
        val listener = AutoRequestMonitor(autoRequestController, executorService)
        // The restarter signal is driven by activity lifecycle callbacks and notifies the
        // AutoRequestMonitor. The monitor also listens to the ad event stream on its own executor
        // and to foreground activity changes. Calling start a second time would add every one of
        // these registrations again.
        val restarterSignal = PauseSignal2(500, "Autorequest restarter signal")
        activityProvider.addActivityLifecycleCallbacks(restarterSignal)
        restarterSignal.listeners.add(listener)
        adLifecycleEventStream.eventStream.addListener(listener, listener.scheduledExecutor)
        activityProvider.addOnForegroundActivityChangedListener(listener)

        // Both calls only attach future listeners and return at once: the ANR check waits for
        // adapter configuration, and the ODT request waits for the mediation config.
        runAnrReportingWhenReady()

        observeLoadedConfig()
    }

    /**
     * Entry point for manual, automatic and banner-refresh requests. If a fetch for the same ad
     * type and placement is already in flight, its future is returned. Otherwise a new future is
     * returned, and it completes once the fetch is done; the fetch starts only after adapter
     * configuration.
     */
    fun requestPlacement(
        request: MediationRequest,
        fetchCallback: FetchCallback?
    ): SettableFuture<PlacementRequestResult> {
        val adType = request.adType
        val placementId = request.placementId

        // Evaluate fast first preconditions
        val placement = this.placementsHandler.getPlacementForId(placementId)
        // Must run before maybeProcess and the analytics event, because the manual request event
        // reports isFastFirstRequest; the flag is set on the incoming request.
        val fastFirstEnabled = checkFastFirstPreConditions(
            request, placement
        )
        request.isFastFirstRequest = fastFirstEnabled

        // Used only for the analytics events below; the fetch applies placement settings again in
        // fetchPlacementRequest.
        val effectiveRequest = maybeProcess(request)

        // Exactly one of three events is sent per call, checked in this order: banner refresh,
        // automatic request, manual request. An automatic banner refresh is therefore reported as
        // a refresh. The event is sent even when the call then reuses an in-flight fetch.
        if (isBannerRefresh(request)) {
            val event = analyticsReporter.applyAutoRequestFlag(
                analyticsReporter.eventFactory.create(AnalyticsEventType.BANNER_REFRESH_TRIGGERS_REQUEST),
                effectiveRequest.adType,
                effectiveRequest.placementId
            )
            event.requestInfo = MediationEventReporter.buildRequestInfo(effectiveRequest)
            event.customParams["refresh_interval"] = effectiveRequest.bannerRefreshInterval
            EventDispatchUtils.dispatch(analyticsReporter.eventSender, event, "event", event, false)
        } else if (request.isAutoRequest) {
            val event = analyticsReporter.applyAutoRequestFlag(
                analyticsReporter.eventFactory.create(AnalyticsEventType.PLACEMENT_AUTO_REQUEST),
                effectiveRequest.adType,
                effectiveRequest.placementId
            )
            event.requestInfo = MediationEventReporter.buildRequestInfo(effectiveRequest)
            event.consentInfo = analyticsReporter.privacyParamsFactory.consentInfo
            event.customParams["fallback"] = effectiveRequest.isFallbackFillReplacer
            EventDispatchUtils.dispatch(analyticsReporter.eventSender, event, "event", event, false)
        } else {
            val event = analyticsReporter.applyAutoRequestFlag(
                analyticsReporter.eventFactory.create(AnalyticsEventType.PLACEMENT_MANUAL_REQUEST),
                effectiveRequest.adType,
                effectiveRequest.placementId
            )
            event.requestInfo = MediationEventReporter.buildRequestInfo(effectiveRequest)
            event.consentInfo = analyticsReporter.privacyParamsFactory.consentInfo
            event.customParams["fast_first_request"] = effectiveRequest.isFastFirstRequest
            EventDispatchUtils.dispatch(analyticsReporter.eventSender, event, "event", event, false)
        }

        // Deduplication key, e.g. (INTERSTITIAL, 1234). A second call with the same pair while the
        // first fetch is pending gets back the very same future and starts no fetch.
        val fetchCacheKey = Pair(adType, placementId)
        ongoingFetches[fetchCacheKey]?.let {
            return it
        }

        val placementFetchFuture = SettableFuture.create<PlacementRequestResult>()

        // Banner futures are never stored, so every banner request, refreshes included, starts its
        // own fetch.
        if (adType != Constants.AdType.BANNER) {
            ongoingFetches.putIfAbsent(fetchCacheKey, placementFetchFuture)?.let {
                return it
            }
        }

        // Sent with the new future before the fetch is queued, so stream listeners have the future
        // from the start.
        adLifecycleEventStream.eventStream.sendEvent(AdExpiredEvent(request, placementFetchFuture))

        // Runs inline on the caller's thread if adapter configuration is already done, otherwise
        // later on executorService. adType must be non-null at this point.
        runWhenStarted {
            fetchPlacementRequest(
                request, placementId, adType!!, fetchCallback, placementFetchFuture
            )
        }

        // Runs for success and failure alike and is what removes the cache key, so a failed fetch
        // leaves no entry that would block later requests for the pair.
        placementFetchFuture.addListener(
            { result, throwable ->
                onPlacementRequestFinished(fetchCacheKey, result, throwable)
            },
            executorService
        )

        return placementFetchFuture
    }

    /**
     * The runnable runs once per call. The thread depends on whether configurationFinished had
     * completed at call time: the caller's thread if it had, executorService if not.
     */
    fun runWhenStarted(runnable: () -> Unit) {
        if (adapterPool.configurationFinished.isDone) {
            runnable.invoke()
        } else {
            Logger.debug(
                """The SDK hasn't finished starting.
                         The request will proceed once it's done.""".trimIndent()
            )

            adapterPool.configurationFinished.addListener({
                runnable.invoke()
            }, executorService)
        }
    }

    /**
     * Refresh requests of other ad types are not treated as banner refreshes.
     */
    private fun isBannerRefresh(request: MediationRequest) =
        request.adType == Constants.AdType.BANNER && request.isRefresh

    /**
     * Returns the input unchanged while the mediation config is not loaded, so early requests are
     * reported without placement settings.
     */
    private fun maybeProcess(request: MediationRequest): MediationRequest {
        return if (mediationConfig.isLoaded) {
            with(mediationConfig) {
                MediationRequestUtils.applyPlacementSettings(
                    request, this, placementsHandler
                )
            }
        } else {
            request
        }
    }

    /**
     * Holds FastFirstRequestState.lock so two concurrent requests for one placement cannot both
     * pass; the placement id list is shared by all requests. Example: the first manual, non-test,
     * non-refresh request for placement 42 whose default ad unit has fast first enabled returns
     * true and adds 42. Every later request for 42 returns false.
     */
    private fun checkFastFirstPreConditions(
        request: MediationRequest, placement: Placement
    ): Boolean {
        return synchronized(FastFirstRequestState.lock) {
            val testSuitePreCondition = !request.isTestSuiteRequest

            val defaultAdUnit = placement.defaultAdUnit
            val fastFirstEnabled = defaultAdUnit.isFastFirstEnabled
            val notAutoRequest = !request.isAutoRequest
            val notRefreshPreCondition = !request.isRefresh
            val preConditions = testSuitePreCondition && fastFirstEnabled && notAutoRequest && notRefreshPreCondition

            val placementsList = FastFirstRequestState.placementIds
            // Only the first qualifying request of a placement is a fast first one
            val placementIdNotInList = !placementsList.contains(placement.id)

            val condition = preConditions && placementIdNotInList
            if (condition) {
                // The id is added only when all conditions hold, so a test-suite, automatic or
                // refresh request does not use up the placement's fast-first slot.
                placementsList.add(placement.id)
            }
            condition
        }
    }

    /**
     * Runs only after start-up. Placement settings are applied here in every case, unlike
     * maybeProcess.
     */
    private fun fetchPlacementRequest(
        request: MediationRequest,
        placementId: Int,
        adType: Constants.AdType,
        fetchCallback: FetchCallback?,
        parentRequestFuture: SettableFuture<PlacementRequestResult>
    ) {
        val effectiveRequest = with(mediationConfig) {
            MediationRequestUtils.applyPlacementSettings(
                request, this, placementsHandler
            )
        }
        val placementRequestFuture = startPlacementRequest(
            placementsHandler, placementId, adType, effectiveRequest, fetchCallback
        )

        // Connects the placement handler's future to the parent future that requestPlacement
        // returned, whose listener clears ongoingFetches and schedules expiration.
        FutureBinder.bindTo(placementRequestFuture, parentRequestFuture, executorService)
    }

    /**
     * Delegates to the placement handler and passes a callback that is invoked with an id. The
     * callback forwards that id to the optional fetch callback and announces the fetch on the
     * event stream.
     */
    fun startPlacementRequest(
        placementsHandler: PlacementsHandler,
        placementId: Int,
        adType: Constants.AdType,
        request: MediationRequest,
        fetchCallback: FetchCallback?
    ): SettableFuture<PlacementRequestResult> {
        return placementsHandler.startPlacementRequest(
            placementId, adType, request, userSessionTracker, adapterPool
        ) { id ->
            fetchCallback?.call(id)
            // Fallback fill replacer requests never emit FetchStartedEvent.
            if (!request.isFallbackFillReplacer) {
                adLifecycleEventStream.eventStream.sendEvent(FetchStartedEvent(request))
            }
            // The callback's return value; nothing is handed back to the placement handler.
            null
        }
    }

    /**
     * Fills the adapter pool from three sources while holding the pool's lock: scanned adapter
     * classes, factory-loaded adapters wrapped in AdapterWrapper, and the marketplace adapter.
     * Other code that synchronizes on adapterPool sees either none of them or all of them.
     */
    private fun loadAdapters(context: Context) {
        val adapterClasses = AdapterScanner.scan()
        val applicationContext = context.applicationContext

        synchronized(adapterPool) {
            for (adapterClass in adapterClasses) {
                val adapter = NetworkAdapter.createAdapterFromKlass(
                    adapterClass,
                    applicationContext,
                    activityProvider,
                    adapterPool.executorService,
                    adapterPool.uiThreadExecutorService,
                    adapterPool.locationProvider,
                    adapterPool.clockHelper,
                    adapterPool.fetchResultFactory,
                    adapterPool.screenUtils,
                    adapterPool.fairBidListenerHandler,
                    adapterPool.adImageReporter,
                    adapterPool.genericUtils,
                    adapterPool.deviceUtils,
                    placementsHandler,
                    onScreenAdTracker,
                    user,
                    placementIdProvider
                )
                // A class that can't be instantiated yields null and is only logged; loading
                // carries on with the next class.
                if (adapter != null) {
                    adapterPool.addAdapter(adapter)
                    continue
                }
                Logger.debug("AdapterPool - Could not load adapter for $adapterClass")
            }

            // Factory adapters are wrapped so they get the same dependencies as scanned adapters.
            val factoryAdapters = AdapterScanner.factoryLoader(
                activityProvider,
                adapterPool.configurationProvider,
                adapterPool.screenUtils,
                adapterPool.executorService,
                adapterPool.uiThreadExecutorService,
                user
            )
            Logger.debug("AdapterPool - Loading from the service - list $factoryAdapters")
            for (adapter in factoryAdapters) {
                adapterPool.addAdapter(
                    AdapterWrapper(
                        adapter,
                        applicationContext,
                        activityProvider,
                        adapterPool.clockHelper,
                        adapterPool.fetchResultFactory,
                        adapterPool.adImageReporter,
                        adapterPool.screenUtils,
                        adapterPool.executorService,
                        adapterPool.uiThreadExecutorService,
                        adapterPool.locationProvider,
                        adapterPool.genericUtils,
                        adapterPool.deviceUtils,
                        adapterPool.fairBidListenerHandler,
                        placementsHandler,
                        onScreenAdTracker,
                        user,
                        placementIdProvider
                    )
                )
            }

            val marketplaceAdapter: NetworkAdapter = MarketplaceAdapter(
                applicationContext,
                activityProvider,
                adapterPool.clockHelper,
                adapterPool.fetchResultFactory,
                adapterPool.adImageReporter,
                adapterPool.screenUtils,
                adapterPool.executorService,
                adapterPool.uiThreadExecutorService,
                adapterPool.locationProvider,
                adapterPool.genericUtils,
                adapterPool.deviceUtils,
                adapterPool.fairBidListenerHandler,
                placementsHandler,
                onScreenAdTracker,
                adapterPool.marketplaceComponents.bridge,
                user,
                placementIdProvider = placementIdProvider
            )
            // The marketplace adapter is written directly into adaptersByName under its canonical
            // name, instead of going through addAdapter.
            adapterPool.adaptersByName[marketplaceAdapter.canonicalName] = marketplaceAdapter
        }

        // Requested only after every adapter has been added and the pool lock released.
        mediateEndpointHandler.mediateEndpointRequester.requestConfig(MediateStartupCallback(mediateEndpointHandler), false)
    }

    /**
     * Runs on executorService after every placement fetch, whether it succeeded or failed.
     */
    private fun onPlacementRequestFinished(
        pair: Pair<Constants.AdType, Int>,
        requestResult: PlacementRequestResult?,
        throwable: Throwable?
    ) {
        requestResult?.let {
            // Only a non-null result gets an expiration timer, and scheduleExpiration further
            // skips unsuccessful fetches.
            scheduleExpiration(
                it,
                expirationManager,
                analyticsReporter,
                placementsHandler,
                autoRequestController,
                this,
                activityProvider,
                executorService
            )
        }

        // Removing the key lets the next requestPlacement for this pair start a fresh fetch.
        ongoingFetches.remove(pair)

        Logger.info("Placement request is finished")

        // Logs the winning network result, or NO FILL when the result carries none.
        if (requestResult != null) {
            (requestResult as WaterfallRequestContext).networkResult?.also {
                Logger.info("Placement request result winner - $it")
            } ?: Logger.info("Placement request result - NO FILL")
        }

        var anException = throwable

        // The error is only logged here.
        if (anException != null) {
            Logger.info("Placement request error - ${anException.message}")
        }
    }

    /**
     * Triggers a new mediate refresh with a fast first enabled request once the SDK has started
     */
    fun refreshMediateEndpointWithFastFirst() {
        // Differs from requestMediateEndpointRefresh only in passing true to both the callback and
        // the request.
        runWhenStarted {
            mediateEndpointHandler.mediateEndpointRequester.requestConfig(MediateRefreshCallback(mediateEndpointHandler, true), true)
        }
    }

    /**
     * Triggers a mediate refresh once the SDK has started
     */
    fun requestMediateEndpointRefresh() {
        // Passes false to both the callback and the request, and also waits for adapter
        // configuration.
        runWhenStarted {
            mediateEndpointHandler.mediateEndpointRequester.requestConfig(MediateRefreshCallback(mediateEndpointHandler, false), false)
        }
    }

    /**
     * Checks if a certain [placementId] is currently ready to be displayed.
     * @param placementId the placement to check (must be one of the ones you already created in your app).
     * @return true if there is an ad ready to be displayed, false otherwise.
     */
    fun isAvailable(placementId: Int, adType: Constants.AdType): Boolean {
        var isAvailable = false
        var fallbackEvent: FallbackEvent? = null
        var requestId: String? = null
        var mediationSessionId: String? = null
        var notifiedModel: NetworkModel? = null

        // Checks the cached fetch result first. checkAvailability may evict a stale cache entry
        // and start an automatic re-request as a side effect, so even an availability check can
        // start a fetch.
        getFetchResult(adType, placementId)?.let {
            if (checkAvailability(it)) {
                isAvailable = true

                val fetchResult = (it as WaterfallRequestContext)
                fallbackEvent = fetchResult.fetchState
                requestId = fetchResult.mediationRequest.requestId
                mediationSessionId = fetchResult.mediationRequest.mediationSessionId
                notifiedModel = fetchResult.networkResult?.networkModel
                // Only the positive cached case is reported here; fallback winners are reported
                // through the listener, and a negative result once below.
                analyticsReporter.reportAvailabilityCheck(
                    placementId, adType, true, fallbackEvent, requestId, mediationSessionId, notifiedModel
                )
            }
        }

        // Fallback runs only when the cached fill is missing or not ready, and only for a known
        // placement of the requested ad type.
        if (!isAvailable) {
            val fallbackListener = FallbackWinnerListener { networkModel, winnerSource, winnerRequestId, winnerSessionId ->
                reportWinner(placementId, adType, networkModel, winnerSource, winnerRequestId, winnerSessionId)
            }
            val placement = getFallbackPlacement(placementId, adType)
            isAvailable = if (placement != null) {
                // Read from the default ad unit's parameters, with EmptyArrays.defaultFallbackMode
                // when the parameter is unset; the mode decides which sources are tried and in
                // what order.
                val fallbackMode = placement.defaultAdUnit.parameterStore
                    .get("fallback_mode_on_show", EmptyArrays.defaultFallbackMode)
                unavailabilityFallbackHandler.tryFallbackModes(
                    placement, fallbackMode.fallbackOrder(), fallbackListener
                )
            } else {
                false
            }
        }

        // Reported once, with no fallback data, when neither the cache nor any fallback had an ad.
        if (!isAvailable) {
            analyticsReporter.reportAvailabilityCheck(
                placementId, adType, false, null, null, null, null
            )
        }

        Logger.debug("MediationManager - isAvailable ($adType, $placementId) - $isAvailable")

        return isAvailable
    }

    /**
     * Returns null for Placement.DUMMY_PLACEMENT and for a placement whose ad type differs from
     * the one asked for, so no fallback runs for either.
     */
    private fun getFallbackPlacement(placementId: Int, adType: Constants.AdType): Placement? {
        val placement = placementsHandler.getPlacementForId(placementId)
        if (placement == Placement.DUMMY_PLACEMENT || placement.adType != adType) {
            return null
        }
        return placement
    }

    // Order in which the fallbacks are tried for the configured mode
    private fun FallbackMode.fallbackOrder(): List<FallbackMode> =
        when (ordinal) {
            // Chosen by enum ordinal: ordinal 0 tries WATERFALL then EXCHANGE, ordinals 1 and 3
            // try EXCHANGE then WATERFALL, and ordinals 2 and 4 yield an empty list. Any other
            // ordinal throws NoWhenBranchMatchedException.
            0 -> listOf(FallbackMode.WATERFALL, FallbackMode.EXCHANGE)
            1, 3 -> listOf(FallbackMode.EXCHANGE, FallbackMode.WATERFALL)
            2 -> emptyList()
            4 -> emptyList()
            else -> throw NoWhenBranchMatchedException()
        }

    /**
     * Picks the data source in order. First is the ready winner of the cached fetch, then the last
     * fetch's ad unit type and request id, then the placement's default ad unit weight with
     * request id "0". An unknown or mismatched placement gets null with "0".
     */
    fun getImpressionData(placementId: Int, adType: Constants.AdType): ImpressionData {
        val placement = placementsHandler.placements[placementId]
            ?.takeIf { it.adType == adType }

        placement
            ?.also {
                // checkAvailability has the same side effects here as in isAvailable: a fill that
                // is no longer ready is dropped from the cache and may be re-requested.
                getFetchResult(adType, placementId)?.let { fetchResult ->
                    if (checkAvailability(fetchResult)) {
                        (fetchResult as WaterfallRequestContext).networkResult?.let { networkResult ->
                            // The loaded winner is used
                            return ImpressionDataFactory.createImpressionData(
                                networkResult,
                                networkResult.pricingValue,
                                userSessionTracker
                            )
                        }
                    }

                    // Reached when the cached fill is missing or not ready; the cached context
                    // still holds that request's ad unit type and request id.
                    val waterfallResult = fetchResult as WaterfallRequestContext
                    val adUnitType = waterfallResult.adUnitType
                    val requestId = waterfallResult.mediationRequest.requestId

                    // No available winner, the data of the last request is used
                    return ImpressionDataImpl(
                        adType.placementType,
                        userSessionTracker.currentSession.impressionsFor(adType),
                        adUnitType.toString(),
                        requestId!!
                    )
                }

                // No fetch result at all: the default ad unit weight fills the slot that otherwise
                // holds the ad unit type, and the request id is "0".
                return ImpressionDataImpl(
                    adType.placementType,
                    userSessionTracker.currentSession.impressionsFor(adType),
                    it.defaultAdUnit.weight.toString(),
                    "0"
                )
            }


        // Unknown id or ad type mismatch: null in that slot and "0" as the request id.
        return ImpressionDataImpl(
            adType.placementType, userSessionTracker.currentSession.impressionsFor(adType), null, "0"
        )
    }

    /**
     * Requires a WaterfallRequestContext; the cast throws for any other result type. Returns true
     * only when the result has a network result whose adapter reports isReady for that instance. A
     * missing adapter counts as not ready.
     */
    fun checkAvailability(fetchResult: PlacementRequestResult): Boolean {
        var isAvailable = false
        with(fetchResult as WaterfallRequestContext) {
            val adType = placement.adType
            val placementId = placement.id
            networkResult?.also {
                Logger.debug(
                    "AvailabilityChecker - there is a fill for ($adType, $placementId) from ${it.networkAdapter?.marketingName} - checking its current availability"
                )
                isAvailable = it.networkAdapter?.run {
                    // The placement id passed is the one the provider resolves for shared
                    // instances from this fill and placement, which is not necessarily placementId
                    // itself.
                    isReady(
                        adType,
                        it.networkModel.instanceId,
                        availabilityChecker.placementIdProvider.placementIdForSharedInstances(it, placementId)
                    )
                } ?: false
            }

            // A missing or not-ready fill is evicted, so later checks don't consult it. With
            // auto-request on, a replacement fetch starts right away through requestAutomatic.
            if (!isAvailable) {
                placementsHandler.removeCachedPlacement(placement.id, placement.adType)

                if (autoRequestController.isAutoRequestEnabled(placement.id)) {
                    requestAutomatic(mediationRequest)
                }
            }
        }

        return isAvailable
    }

    /**
     * Target of the fallback winner callback; reports a positive check with the winning source,
     * request id, session id and network model.
     */
    private fun reportWinner(
        placementId: Int,
        adType: Constants.AdType,
        networkModel: NetworkModel,
        winnerSource: FallbackEvent,
        requestId: String?,
        mediationSessionId: String?
    ) {
        analyticsReporter.reportAvailabilityCheck(
            placementId, adType, true, winnerSource, requestId, mediationSessionId, networkModel
        )
    }

    /**
     * Waits for adapter configuration, then on executorService mutes or unmutes only the adapters
     * already initialized. Locking on this serializes concurrent setMuted runs. Adapters that
     * initialize later are not touched by this call.
     */
    fun setMuted(isMuted: Boolean) {
        FutureBinder.bind(adapterPool.configurationFinished, executorService) {
            synchronized(this) {
                adapterPool.getAll().filter(NetworkAdapter::isInitialized)
                    .forEach { adapter ->
                        Logger.debug("changing mute state on adapter ${adapter.marketingName} to $isMuted")
                        adapter.muteAds(isMuted)
                    }
            }
        }
    }

    /**
     * Returns 0 until the mediation config is loaded, then the current session's impression count
     * for the ad type.
     */
    fun getImpressionCount(adType: Constants.AdType): Int {
        return when {
            mediationConfig.isLoaded ->
                userSessionTracker.currentSession
                    .impressionsFor(adType)
            else -> 0
        }
    }

    /**
     * Nullable; callers treat null as no cached fetch for the pair.
     */
    private fun getFetchResult(adType: Constants.AdType, placementId: Int) =
        placementsHandler.getAuditResultImmediately(adType, placementId)

    /**
     * Loss notifications need a request result. For rewarded and interstitial, only a successful
     * cached fetch is reported. For banners, the result attached to the banner's placementShow is
     * used. Other ad types are ignored.
     */
    fun notifyLoss(adType: Constants.AdType, placementId: Int, reason: LossNotificationReason) {
        when (adType) {
            Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL -> {
                val fetchResult = placementsHandler.getAuditResultImmediately(adType, placementId)
                if (fetchResult != null && (fetchResult as WaterfallRequestContext).isFetchSuccessful) {
                    analyticsReporter.reportLossNotification(fetchResult, reason)
                }
            }
            Constants.AdType.BANNER -> {
                (bannerController as BannerController).bannersByPlacementId.get(placementId)?.let {
                    // Reaching bannersByPlacementId needs the concrete BannerController; a
                    // placement with no banner sends nothing.
                    val result = it.placementShow?.placementRequestResult
                    if (result == null) {
                        Logger.info("placementRequestResult was null - unable to dispatch loss notification")
                        return
                    }

                    analyticsReporter.reportLossNotification(result, reason)
                }
            }
            else -> {}
        }
    }

    /**
     * Defers handling until the mediation config has loaded, since the background timeout comes
     * from that config.
     */
    fun handleBackgroundSignal(pauseSignal: PauseSignal2) {
        mediationConfig.loadedFuture.addListener(
            {
                onSessionForeground(pauseSignal)
            },
            executorService
        )
    }

    /**
     * Chooses between starting a new session and a foreground report, based on how long the app
     * stayed in the background, measured with the wall clock.
     */
    private fun onSessionForeground(pauseSignal: PauseSignal) {
        activeUserReporter.scheduleReport()
        // While the signal is still paused, the background time runs up to now; otherwise it is
        // the recorded pause span.
        val backgroundDuration = if (pauseSignal.paused.get()) {
            System.currentTimeMillis() - pauseSignal.pauseStartTime
        } else {
            pauseSignal.lastStateChangeTime - pauseSignal.pauseStartTime
        }

        with(mediationConfig) {
            val minimumTimeout = sessionBackgroundTimeoutInSeconds
            // Compared in whole seconds after integer division, and strictly greater. With a 30 s
            // timeout, 30,999 ms gives 30 and reports a foreground return, while 31,000 ms gives
            // 31 and starts a new session.
            if (backgroundDuration / 1000 > minimumTimeout) {
                startNewSession()
            } else {
                reportSessionInForeground()
            }
        }
    }

    /**
     * Restarts the session tracker before reporting, then asks for a fresh mediate response.
     * Unlike the public refresh methods, it does not wait for adapter configuration.
     */
    private fun startNewSession() {
        userSessionTracker.start()

        // report the new session start
        val rawUserId = user.rawUserId
        val event = analyticsReporter.eventFactory.create(AnalyticsEventType.NEW_USER_SESSION)
        event.customParams["user_id"] = rawUserId
        EventDispatchUtils.dispatch(analyticsReporter.eventSender, event, "event", event, false)

        // request a new mediate endpoint
        mediateEndpointHandler.mediateEndpointRequester.requestConfig(MediateRefreshCallback(mediateEndpointHandler, false), false)
    }

    /**
     * Same event shape as startNewSession, but keeps the current session and makes no mediate
     * request.
     */
    private fun reportSessionInForeground() {
        val rawUserId = user.rawUserId
        val event = analyticsReporter.eventFactory.create(AnalyticsEventType.USER_SESSION_IN_FOREGROUND)
        event.customParams["user_id"] = rawUserId
        EventDispatchUtils.dispatch(analyticsReporter.eventSender, event, "event", event, false)
    }

    /**
     * Starts the ODT request once the config is loaded, if it is enabled
     */
    fun observeLoadedConfig() {
        // Runs on executorService once the config future completes; a load that yields anything
        // but true starts nothing. Missing one_dt_id settings fall back to an empty OneDtIdConfig,
        // and enabled defaults to true, so the ODT request runs unless it is switched off in the
        // config.
        mediationConfig.loadedFuture.addListener(
            { isLoaded, _ ->
                if (isLoaded == true) {
                    val sdkConfiguration = mediationConfig.sdkConfiguration
                    if (sdkConfiguration.get("one_dt_id", OneDtIdConfig(null)).get("enabled", true)) {
                        odtHandler.startOdtRequest(AdSdk.FAIRBID)
                    }
                }
            }, executorService
        )
    }

    /**
     * Called from start; it only attaches a listener and returns without blocking.
     */
    fun runAnrReportingWhenReady() {
        // In case we're not ready, delay the ANR check.
        FutureBinder.bind(adapterPool.configurationFinished, executorService) {
            // Now that we're ready, we can check the ANR state.
            anrReporter.checkForAnrs(adapterPool)
        }
    }

    /**
     * Ping handed to the native lifecycle consumer for click URLs. The trigger runs on
     * executorService, and any exception while building or triggering is caught and logged, never
     * thrown to the caller.
     */
    private fun pingUrl(url: String) {
        runCatching {
            HttpClient.createHttpConnectionBuilder<Any?>(url).build().trigger(executorService)
        }.exceptionOrNull()?.let {
            Logger.error("NativeLifecycleEventConsumer - Failed to ping clickUrl: $url", it)
        }
    }


    /**
     * Declared above the init block, so it is initialized before that block hands this to the
     * request callbacks. Keys are (ad type, placement id); only non-banner fetches are stored, and
     * each entry is removed when its fetch finishes.
     */
    private val ongoingFetches = ConcurrentHashMap<Pair<Constants.AdType, Int>, SettableFuture<PlacementRequestResult>>()

    /**
     * Runs at construction, before start, so these four listeners and the pause-signal
     * registration are in place even if start is never called.
     */
    init {
        // Lifecycle listeners that react to the ad events of the event stream
        val serviceLocator = FairBidInternal
        val listenerHandler = serviceLocator.uiThreadExecutorService()
        val autoRequestLifecycleListener = AutoRequestLifecycleListener(
            autoRequestController,
            executorService,
            listenerHandler,
            serviceLocator.uiHandler(),
            serviceLocator.serviceLocator.timestampProvider.value,
            userSessionTracker,
            serviceLocator.listenerRegistry(),
            AutoRequestCallback(this)
        )
        val placementLifecycleListener = PlacementLifecycleListener(
            autoRequestController,
            executorService,
            listenerHandler,
            serviceLocator.uiHandler(),
            serviceLocator.serviceLocator.timestampProvider.value,
            userSessionTracker,
            serviceLocator.listenerRegistry(),
            PlacementRequestCallback(this)
        )
        // The refresh handler gets the display manager lazily; it is fetched from the service
        // locator only on first use.
        val bannerLifecycleListener = BannerLifecycleListener(
            autoRequestController,
            listenerHandler,
            serviceLocator.uiHandler(),
            serviceLocator.listenerRegistry(),
            userSessionTracker,
            BannerRefreshHandler(
                BannerRequestCallback(this),
                activityProvider,
                bannerController,
                lazy { FairBidInternal.displayManager() }
            )
        )
        // Receives pingUrl as its way to hit click URLs.
        val nativeLifecycleEventConsumer = NativeLifecycleEventConsumer(
            listenerHandler,
            executorService,
            serviceLocator.uiHandler(),
            placementIdProvider,
            userSessionTracker,
            serviceLocator.listenerRegistry(),
            analyticsReporter,
            { url: String -> pingUrl(url) },
            placementsHandler,
            clockHelper,
            impressionsStore
        )
        (activityProvider.backgroundSignal as PauseSignal).listeners.add(autoRequestController)
        // All four listeners receive stream events on executorService, and the auto-request
        // controller also follows the activity pause signal.
        adLifecycleEventStream.eventStream.addListener(autoRequestLifecycleListener, executorService)
        adLifecycleEventStream.eventStream.addListener(placementLifecycleListener, executorService)
        adLifecycleEventStream.eventStream.addListener(bannerLifecycleListener, executorService)
        adLifecycleEventStream.eventStream.addListener(nativeLifecycleEventConsumer, executorService)
    }

    companion object {
        private const val TAG = "MediationManager"

        /**
         * The collaborators the session listener reads from a manager.
         */
        fun getUserSessionTracker(mediationManager: MediationManager) = mediationManager.userSessionTracker

        fun getAnalyticsReporter(mediationManager: MediationManager) = mediationManager.analyticsReporter

        fun getUser(mediationManager: MediationManager) = mediationManager.user

        /**
         * Attaches a PlacementExpirationTask to the timer that the expiration registry returns for
         * the fetch's fallback pricing. Unsuccessful fetches, and pricing with no timer, get no
         * expiration.
         */
        fun scheduleExpiration(
            placementRequestResult: PlacementRequestResult,
            expirationManager: ExpirableRegistry,
            analyticsReporter: MediationEventReporter,
            placementsHandler: PlacementsHandler,
            autoRequestController: AutoRequestController,
            mediationManager: MediationManager,
            activityProvider: ActivityProvider,
            executorService: ScheduledThreadPoolExecutor
        ) {
            val fetchResult = placementRequestResult as WaterfallRequestContext
            if (fetchResult.isFetchSuccessful) {
                expirationManager.getTimerFor(fetchResult.fallbackPricing)?.let { timer ->
                    val placementId = fetchResult.placement.id
                    val adType = fetchResult.placement.adType
                    timer.addListener(
                        PlacementExpirationTask(
                            placementsHandler,
                            placementId,
                            adType,
                            mediationManager,
                            analyticsReporter,
                            fetchResult,
                            timer,
                            activityProvider,
                            executorService,
                            autoRequestController
                        )
                    )
                }
            }
        }
    }
}
