/*
 * Runs ad mediation for placements. requestForPlacement, request, autoRequest and
 * autoRequestInvalidatedFills all go through performRequest. performRequest sends an analytics
 * event, shares one in-flight future per ad type and placement (banners excepted), waits for
 * adapter configuration, registers an auto-request task and passes the configured request to the
 * placements handler. The future it returns then arms expiry timers and clears the in-flight
 * entry. start must run before requests can complete: it wires display-event listeners, loads
 * network adapters on the executor and fetches the mediation config. isAvailable and
 * getImpressionData re-check the cached winner through validateFill, which can evict it and
 * request a replacement.
 */
package com.fyber.fairbid.mediation

import android.content.Context
import com.fyber.fairbid.ActivityPauseSignal
import com.fyber.fairbid.AdTransparencyEventReporter
import com.fyber.fairbid.AdTypeRequest
import com.fyber.fairbid.AnrReporter
import com.fyber.fairbid.AuditedMediationRequest
import com.fyber.fairbid.AutoRequestController
import com.fyber.fairbid.AutoRequestDefaults
import com.fyber.fairbid.AutoRequestRestarter
import com.fyber.fairbid.AvailabilityFallbackCallback
import com.fyber.fairbid.BackoffStrategy
import com.fyber.fairbid.BannerController
import com.fyber.fairbid.BannerEventDispatcher
import com.fyber.fairbid.DauReportTask
import com.fyber.fairbid.DauTracker
import com.fyber.fairbid.DisplayHandler
import com.fyber.fairbid.DisplayResultReporter
import com.fyber.fairbid.EventSendHelper
import com.fyber.fairbid.ExpirableTracker
import com.fyber.fairbid.FallbackMode
import com.fyber.fairbid.FastFirstRequestHelper
import com.fyber.fairbid.ImpressionDataInternal
import com.fyber.fairbid.ImpressionDataUnavailable
import com.fyber.fairbid.InterstitialListenerForwarder
import com.fyber.fairbid.MediationPauseListener
import com.fyber.fairbid.MediationRequestConfigurator
import com.fyber.fairbid.MediationRequestInfo
import com.fyber.fairbid.MediationRetryAction
import com.fyber.fairbid.OdtAnalyticsTracker
import com.fyber.fairbid.OneDtIdValue
import com.fyber.fairbid.PlacementRequestResult
import com.fyber.fairbid.ProductName
import com.fyber.fairbid.RequestEventHelper
import com.fyber.fairbid.RequestStartedCallback
import com.fyber.fairbid.RewardedAdEventForwarder
import com.fyber.fairbid.SdkEventCode
import com.fyber.fairbid.SdkStarter
import com.fyber.fairbid.TrackingEventReporter
import com.fyber.fairbid.UnavailabilityFallbackHandler
import com.fyber.fairbid.WaterfallAnalyticsReporter
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.LossNotificationReason
import com.fyber.fairbid.ads.RequestOptions
import com.fyber.fairbid.common.concurrency.ConcurrencyErrors
import com.fyber.fairbid.common.concurrency.PauseSignal
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.DeviceInfo
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.adapter.AdapterScanner
import com.fyber.fairbid.mediation.config.MediateEndpointResponseHandler
import com.fyber.fairbid.mediation.config.MediateRefreshCallback
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.config.MediationConfigLoader
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.mediation.adapter.marketplace.MarketplaceAdapter
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import com.fyber.fairbid.sdk.session.UserSessionTracker
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Acts as the SdkStarter. Every future listener and background task it creates runs on
 * executorService. The in-flight fetch map and the auto-request controller's task map are the
 * state shared between concurrent requests.
 */
class MediationManager(
    private val executorService: ScheduledThreadPoolExecutor,
    activityProvider: ContextReference,
    private val adLifecycleEventStream: DisplayResultReporter,
    private val clockHelper: Utils.ClockHelper,
    private val analyticsReporter: WaterfallAnalyticsReporter,
    private val autoRequestController: AutoRequestController,
    private val adapterPool: AdapterPool,
    private val mediationConfig: MediationConfig,
    private val userSessionTracker: UserSessionTracker,
    private val placementsHandler: PlacementsHandler,
    private val expirationManager: ExpirableTracker,
    private val mediateEndpointHandler: MediationConfigLoader,
    private val unavailabilityFallbackHandler: UnavailabilityFallbackHandler,
    private val bannerController: BannerController,
    private val onScreenAdTracker: OnScreenAdTracker,
    private val anrReporter: AnrReporter,
    private val odtHandler: OdtAnalyticsTracker,
    private val user: IUser,
    private val activeUserReporter: DauTracker
) : SdkStarter {

    /**
     * Keeps the constructor's ContextReference typed as ActivityProvider. Adapters, pause signals,
     * lifecycle listeners and expiry tasks receive it in that form.
     */
    private val activityProvider: ActivityProvider = activityProvider

    /**
     * Holds the future of the fetch in progress for each (ad type, placement id) pair, so that
     * repeated requests join it instead of starting a new waterfall. Only non-banner requests are
     * stored. The entry is removed when that future completes.
     */
    private val ongoingFetches =
        ConcurrentHashMap<Pair<AdType, Int>, SettableFuture<PlacementRequestResult?>>()

    companion object {
        private const val TAG = "MediationManager"
    }

    init {
        // The rewarded, interstitial and banner forwarders share the event stream obtained here,
        // the auto-request controller and the session tracker. The first two also get the executor
        // and both handlers; the banner one gets only the background handler.
        DeviceInfo.getRewardedLifecycleEventStream().let {
            val rewardedEventForwarder = RewardedAdEventForwarder(
                autoRequestController,
                executorService,
                it,
                DeviceInfo.getMainThreadHandler(),
                userSessionTracker,
                DeviceInfo.getBackgroundHandler()
            )

            val interstitialEventForwarder = InterstitialListenerForwarder(
                autoRequestController,
                executorService,
                it,
                DeviceInfo.getMainThreadHandler(),
                userSessionTracker,
                DeviceInfo.getBackgroundHandler()
            )

            val bannerEventForwarder = BannerEventDispatcher(
                autoRequestController,
                it,
                DeviceInfo.getBackgroundHandler(),
                userSessionTracker
            )

            // Autorequest controller
            activityProvider.asPauseSignal().addListener(autoRequestController)

            // The forwarders only receive display events after they are added to the stream, so
            // they are registered as soon as they are built.
            registerLifecycleListeners(
                rewardedEventForwarder, interstitialEventForwarder, bannerEventForwarder
            )
        }
    }

    /**
     * Adds each forwarder to the display-event stream with executorService as its executor, so
     * their callbacks run on that pool rather than on the thread that sends the event.
     */
    fun registerLifecycleListeners(
        rewardedEventForwarder: RewardedAdEventForwarder,
        interstitialEventForwarder: InterstitialListenerForwarder,
        bannerEventForwarder: BannerEventDispatcher
    ) {
        adLifecycleEventStream.displayEvents.addListener(
            rewardedEventForwarder,
            executorService
        )

        adLifecycleEventStream.displayEvents.addListener(
            interstitialEventForwarder,
            executorService
        )

        adLifecycleEventStream.displayEvents.addListener(
            bannerEventForwarder,
            executorService
        )
    }

    /**
     * Waits for the mediation config future. Only when it resolves to true does it check the
     * one_dt_id setting and track a request for the product.
     */
    fun observeConfigurationLoaded() {
        mediationConfig.loadedFuture.addListener(
            SettableFuture.Listener<Boolean> { isLoaded, _ ->
                if (isLoaded == true) {
                    val sdkConfiguration = mediationConfig.sdkConfiguration
                    // Both lookups fall back to defaults. A config without one_dt_id, or without
                    // its enabled flag, counts as enabled, so tracking happens unless the flag is
                    // explicitly false.
                    if (sdkConfiguration
                            .get("one_dt_id", OneDtIdValue(null))
                            .get("enabled", true)
                    ) {
                        odtHandler.trackOdtRequest(ProductName.FAIRBID)
                    }
                }
            },
            executorService
        )
    }

    /**
     * Runs only after the mediation config future completes. It starts the report task and then
     * decides whether the time spent in the background starts a new session or continues the
     * current one.
     */
    fun onSessionResumed(pauseSignal: PauseSignal) {
        mediationConfig.loadedFuture.addListener(
            Runnable {
                // The report task runs at once if the reporter's config future is already done;
                // otherwise it is deferred on the reporter's own executor until that future
                // completes.
                val loadedFuture = activeUserReporter.mediationConfig.loadedFuture
                val reportTask = DauReportTask(activeUserReporter)
                if (loadedFuture.isDone) {
                    reportTask.invoke()
                } else {
                    ConcurrencyErrors.runWhenDone(loadedFuture, activeUserReporter.executor, reportTask)
                }

                // If the app is still paused, time is measured from the pause until now; otherwise
                // it runs from the pause to the resume. Example: pause at 10000 ms and resume at
                // 70000 ms gives 60000 ms.
                val backgroundTime = if (pauseSignal.isPaused.get()) {
                    System.currentTimeMillis() - pauseSignal.pauseTimestamp
                } else {
                    pauseSignal.resumeTimestamp - pauseSignal.pauseTimestamp
                }

                // A long enough stay in the background starts a new user session
                if (backgroundTime / 1000 > mediationConfig.sessionBackgroundTimeoutInSeconds) {
                    // Division truncates to whole seconds. With a 30 s timeout, 30999 ms gives 30,
                    // which is not greater than 30, so it counts as foreground; 31000 ms gives 31
                    // and starts a new session.
                    userSessionTracker.start()
                    val event = analyticsReporter.eventFactory.createEvent(SdkEventCode.NEW_USER_SESSION)
                    event.customParams.put("user_id", user.rawUserId)
                    EventSendHelper.send(analyticsReporter.eventSender, event, "event", event, false)
                    // The new session also refreshes the mediation config. The false flags given
                    // here are what separate this refresh from the one in refreshMediationConfig,
                    // which passes true.
                    mediateEndpointHandler.mediateEndpointRequester.fetchConfig(
                        MediateRefreshCallback(mediateEndpointHandler, false),
                        false
                    )
                } else {
                    val event = analyticsReporter.eventFactory.createEvent(SdkEventCode.USER_SESSION_IN_FOREGROUND)
                    event.customParams.put("user_id", user.rawUserId)
                    EventSendHelper.send(analyticsReporter.eventSender, event, "event", event, false)
                }
            },
            executorService
        )
    }

    /**
     * Runs the block when adapter configuration has finished. If it already has, the block runs
     * inline on the caller's thread; otherwise it is queued on executorService once the future
     * completes. Either way it runs exactly once per call.
     */
    fun runWhenSdkReady(block: () -> Unit) {
        val sdkInitFuture = adapterPool.configurationFinished

        if (sdkInitFuture.isDone) {
            sdkInitFuture.let { block() }
        } else {
            Logger.debug(
                """The SDK hasn't finished starting.
                         The request will proceed once it's done."""
            )
            sdkInitFuture.addListener(
                Runnable { block() },
                executorService
            )
        }
    }

    fun startPlacementRequest(
        placementsHandler: PlacementsHandler,
        placementId: Int,
        adType: AdType,
        mediationRequest: MediationRequest,
        callback: RequestStartedCallback<Int?, Void?>?
    ): SettableFuture<PlacementRequestResult?> {
        // Wraps the caller's callback. Once the request has started, the callback gets its value
        // first and then a MediationRequestInfo event is sent. Fallback fill replacer requests
        // skip the event.
        val requestStartedCallback =
            RequestStartedCallback<Int?, Void?> { value: Int? ->
                callback?.apply(value)
                if (!mediationRequest.isFallbackFillReplacer) {
                    adLifecycleEventStream.displayEvents
                        .sendEvent(MediationRequestInfo(mediationRequest))
                }
                null
            }
        // The placements handler runs the actual request using the session tracker and adapter
        // pool. Its future is what performRequest links to the future it returns.
        return placementsHandler.startPlacementRequest(
            placementId,
            adType,
            mediationRequest,
            userSessionTracker,
            adapterPool,
            requestStartedCallback
        )
    }

    /**
     * Returns true only when the result has a winner whose adapter reports that instance as ready
     * now. A null adapter counts as not ready. A result with no winner returns false and changes
     * nothing.
     */
    fun validateFill(placementRequestResult: PlacementRequestResult): Boolean {
        val adType = placementRequestResult.adType
        val placementId = placementRequestResult.placementId
        val adDisplay = placementRequestResult.winner
        var isReady = false
        if (adDisplay != null) {
            Logger.debug(
                "MediationManager - there is a fill for ($adType, $placementId) from ${adDisplay.networkAdapter?.marketingName} - checking its current availability"
            )

            isReady = adDisplay.networkAdapter?.isReady(
                adType,
                adDisplay.networkModel.instanceId
            ) == true
            if (!isReady) {
                // A stale winner is dropped from the cache so it is not offered again. A
                // replacement is requested only if auto-request is enabled for this placement.
                // Callers such as isAvailable therefore trigger these side effects too.
                placementsHandler.removeCachedPlacement(placementId, adType)
                // request a replacement when auto-requesting is on for this placement
                if (autoRequestController.isAutoRequestEnabled(placementId)) {
                    autoRequest(placementRequestResult.mediationRequest)
                }
            }
        }
        return isReady
    }

    /**
     * Entry point shared by all request paths. The returned future completes with the placement
     * result or an error. A concurrent call with the same non-banner ad type and placement gets
     * the same future back.
     */
    override fun performRequest(
        mediationRequest: MediationRequest,
        displayHandler: DisplayHandler?,
        callback: RequestStartedCallback<Int?, Void?>?
    ): SettableFuture<PlacementRequestResult?> {
        val adType = mediationRequest.adType
        val placementId = mediationRequest.placementId

        val placement = placementsHandler.getPlacementForId(placementId)

        // The fast-first-request decision is written onto the caller's request object before any
        // copy is made. It therefore applies both to the analytics request below and to the
        // request configured later.
        mediationRequest.setFastFirstRequest(
            FastFirstRequestHelper.shouldUseFastFirstRequest(
                mediationRequest,
                placement
            )
        )

        // Before the config loads, the raw request is used. It feeds only the analytics event
        // below; the fetch itself configures the request again once the SDK is ready.
        val request = if (!mediationConfig.isLoaded) {
            mediationRequest
        } else {
            MediationRequestConfigurator.configure(
                mediationRequest,
                mediationConfig,
                placementsHandler
            )
        }

        // Exactly one trigger event is sent per call, checked in order: banner refresh first, then
        // auto-request, otherwise manual. A banner refresh that is also an auto-request is
        // reported only as a refresh.
        if (mediationRequest.adType == AdType.BANNER && mediationRequest.isRefresh) {
            val triggerEvent =
                analyticsReporter.eventFactory.createEvent(SdkEventCode.BANNER_REFRESH_TRIGGERS_REQUEST)
            val requestAdType = request.adType
            val event = RequestEventHelper.prepare(
                requestAdType, "mediationRequest.adType", request, analyticsReporter, triggerEvent, requestAdType
            )
            event.requestInfo = WaterfallAnalyticsReporter.toRequestInfo(request)
            event.customParams.put("refresh_interval", request.bannerRefreshInterval)
            EventSendHelper.send(analyticsReporter.eventSender, event, "event", event, false)
        } else if (mediationRequest.isAutoRequest) {
            val triggerEvent =
                analyticsReporter.eventFactory.createEvent(SdkEventCode.PLACEMENT_AUTO_REQUEST)
            val requestAdType = request.adType
            val event = RequestEventHelper.prepare(
                requestAdType, "mediationRequest.adType", request, analyticsReporter, triggerEvent, requestAdType
            )
            event.requestInfo = WaterfallAnalyticsReporter.toRequestInfo(request)
            event.sessionData = analyticsReporter.sessionDataProvider.getData()
            event.customParams.put("fallback", request.isFallbackFillReplacer)
            EventSendHelper.send(analyticsReporter.eventSender, event, "event", event, false)
        } else {
            val triggerEvent =
                analyticsReporter.eventFactory.createEvent(SdkEventCode.PLACEMENT_MANUAL_REQUEST)
            val requestAdType = request.adType
            val event = RequestEventHelper.prepare(
                requestAdType, "mediationRequest.adType", request, analyticsReporter, triggerEvent, requestAdType
            )
            event.requestInfo = WaterfallAnalyticsReporter.toRequestInfo(request)
            event.sessionData = analyticsReporter.sessionDataProvider.getData()
            event.customParams.put("fast_first_request", request.isFastFirstRequest)
            EventSendHelper.send(analyticsReporter.eventSender, event, "event", event, false)
        }

        // The event above is sent even when this call joins an existing fetch. Every call is
        // reported, but only one waterfall runs per key.
        val requestKey = Pair(adType, placementId)
        // Fast path: return the existing future without creating anything. Banners never reach the
        // map, so for them this lookup always finds nothing.
        ongoingFetches[requestKey]?.let {
            return it
        }

        val placementRequestFuture = SettableFuture.create<PlacementRequestResult?>()

        // putIfAbsent settles races between threads that both passed the lookup above. The loser
        // returns the winner's future, and its own new future is dropped without being started.
        if (adType != AdType.BANNER) {
            ongoingFetches.putIfAbsent(requestKey, placementRequestFuture)?.let {
                return it
            }
        }
        // The audit event carries the original request and the future that callers wait on, so
        // listeners can follow the outcome of the request.
        adLifecycleEventStream.displayEvents
            .sendEvent(AuditedMediationRequest(mediationRequest, placementRequestFuture))

        // Everything inside waits for adapter configuration, so a request made before start has
        // loaded the adapters is deferred, not rejected.
        runWhenSdkReady {
            // Test suite requests and configs with an error configuration get no auto-request
            // task. Every other request registers or refreshes one for its placement.
            if (!mediationRequest.isTestSuiteRequest &&
                mediationConfig.errorConfiguration == null) {
                val backoffIntervals = getAutoRequestBackoffIntervals(adType)
                val performAutoRequest = RetryRequestLambda(
                    displayHandler,
                    this@MediationManager,
                    callback
                )
                val autoRequestPlacementId = mediationRequest.placementId
                // One task per placement. A later request reuses it and replaces the request it
                // will retry, so retries always repeat the most recent request.
                var autoRequestTask = autoRequestController.autoRequestTasks[autoRequestPlacementId]
                if (autoRequestTask != null) {
                    autoRequestTask.action.mediationRequest = mediationRequest
                    // A finished task is revived with its backoff reset, so retries after a new
                    // request start again from the first interval.
                    if (autoRequestTask.isFinished) {
                        autoRequestTask.isFinished = false
                        autoRequestTask.backoff.reset()
                    }
                } else {
                    // A new task retries through RetryRequestLambda. Its backoff intervals come
                    // from getAutoRequestBackoffIntervals and are read as seconds.
                    val action = AutoRequestController.AutoRequestAction(
                        mediationRequest,
                        performAutoRequest,
                        autoRequestController.dependencyProvider.get(),
                        autoRequestController.executor
                    )
                    autoRequestTask = AutoRequestController.AutoRequestTask(
                        action,
                        BackoffStrategy.Intervals(backoffIntervals, TimeUnit.SECONDS),
                        autoRequestController.executor
                    )
                }
                autoRequestController.autoRequestTasks[autoRequestPlacementId] = autoRequestTask
            }
            // Configured again at this point, so the fetch uses whatever mediation configuration
            // is available once the SDK is ready.
            val configuredRequest = MediationRequestConfigurator.configure(
                mediationRequest,
                mediationConfig,
                placementsHandler
            )

            val future = startPlacementRequest(
                placementsHandler,
                placementId,
                adType,
                configuredRequest,
                callback
            )

            // The handler's future and placementRequestFuture are passed to forward on the
            // executor. placementRequestFuture is the one callers and the listener below wait on.
            ConcurrencyErrors.forward(
                future,
                placementRequestFuture,
                executorService
            )
        }

        // Runs once for every fetch this call started, whether it ends in a fill, no fill or an
        // error. This is the only place the in-flight entry is cleared.
        placementRequestFuture.addListener(
            SettableFuture.Listener { mediationResult: PlacementRequestResult?, error: Throwable? ->
                mediationResult?.let {
                    if (it.isFill) {
                        // Only fills get an expiry timer. If the tracker returns no timer, no
                        // expiry task is attached.
                        expirationManager.getOrCreateExpiryTimer(
                            it.expirable
                        )?.run {
                            addListener(
                                ExpiredPlacementTask(
                                    placementsHandler = placementsHandler,
                                    placementId = it.placementId,
                                    adType = it.adType,
                                    mediationManager = this@MediationManager,
                                    analyticsReporter = analyticsReporter,
                                    mediationResult = it,
                                    futureTimer = this,
                                    activityProvider = activityProvider,
                                    executorService = executorService,
                                    autoRequestController = autoRequestController
                                )
                            )
                        }
                    }
                }

                // The two-argument remove deletes the entry only if it still maps to this call's
                // future, so a newer fetch under the same key is never dropped by accident.
                ongoingFetches.remove(requestKey, placementRequestFuture)
                Logger.info("Placement request is finished")
                mediationResult?.let {
                    it.winner?.let { adDisplay ->
                        Logger.info("Placement request result winner - $adDisplay")
                    } ?: Logger.info("Placement request result - NO FILL")
                }

                error?.let {
                    Logger.info("Placement request error - ${it.message}")
                }
            },
            executorService
        )

        return placementRequestFuture
    }

    /**
     * The order of the steps matters. Display listeners and pause signals are attached
     * synchronously, adapter loading and the first config fetch run on the executor, and the retry
     * action waits for adapter configuration.
     */
    override fun start(context: Context) {
        adLifecycleEventStream.apply {
            val adNetworkEventForwarder =
                TrackingEventReporter(executorService, analyticsReporter, clockHelper)

            // The 10000L value is passed as given to the transparency reporter's constructor.
            val adTransparencyEventsAdapter =
                AdTransparencyEventReporter(analyticsReporter, adapterPool, executorService, 10000L)

            displayEvents.addListener(adNetworkEventForwarder, executorService)
            displayEvents.addListener(adTransparencyEventsAdapter, executorService)
        }

        // Auto-detect adapters
        executorService.execute {
            // Each adapter class found is built with the pool's shared helpers. Adapters whose SDK
            // is present and whose activities pass the check go into availableAdapters; all others
            // go into unavailableAdapters. Classes that cannot be built are only logged.
            val classes = AdapterScanner.findAdapterClasses()
            val pool = adapterPool
            val applicationContext = context.applicationContext
            for (klass in classes) {
                val adapter = NetworkAdapter.createAdapterFromKlass(
                    klass,
                    applicationContext,
                    activityProvider,
                    pool.clockHelper,
                    pool.fetchResultFactory,
                    pool.adImageReporter,
                    pool.screenUtils,
                    pool.executorService,
                    pool.uiThreadExecutor,
                    pool.locationProvider,
                    pool.fairBidListenerHandler,
                    pool.genericUtils,
                    pool.deviceUtils,
                    placementsHandler,
                    onScreenAdTracker,
                    user
                )
                if (adapter != null) {
                    if (adapter.isOnBoard) {
                        Logger.info("AdapterPool - ${adapter.marketingName} SDK is present.")
                        // A null application context is handled like a failed activity check. The
                        // adapter falls through to the error log and ends up in
                        // unavailableAdapters.
                        if (pool.contextReference.applicationContext != null &&
                            adapter.checkActivities(pool.contextReference.applicationContext)) {
                            pool.availableAdapters[adapter.canonicalName] = adapter
                            continue
                        }
                        Logger.error("AdapterPool - ${adapter.marketingName} SDK disabled due to missing activities. Please check your AndroidManifest.xml.")
                    } else {
                        Logger.info("AdapterPool - ${adapter.marketingName} SDK is not present.")
                    }
                    pool.unavailableAdapters[adapter.canonicalName] = adapter
                    continue
                }
                Logger.debug("AdapterPool - Could not load adapter for $klass")
            }
            // The marketplace adapter is always added to availableAdapters, with no presence or
            // activity check. It is added after the scan, so it overwrites a scanned adapter with
            // the same canonical name.
            val marketplaceAdapter: NetworkAdapter = MarketplaceAdapter(
                applicationContext,
                activityProvider,
                pool.screenUtils,
                pool.executorService,
                pool.fairBidListenerHandler,
                pool.uiThreadExecutor,
                pool.clockHelper,
                pool.fetchResultFactory,
                pool.adImageReporter,
                pool.genericUtils,
                pool.deviceUtils,
                pool.locationProvider,
                placementsHandler,
                onScreenAdTracker,
                pool.marketplaceComponents.marketplaceBridge,
                user
            )
            pool.availableAdapters[marketplaceAdapter.canonicalName] = marketplaceAdapter

            // The config fetch runs after all adapters are registered in the same task, so the
            // response handler sees the full adapter pool.
            mediateEndpointHandler.mediateEndpointRequester.fetchConfig(
                MediateEndpointResponseHandler(mediateEndpointHandler),
                false
            )
        }

        // The pause listener receives this manager on the activity pause signal, next to the
        // auto-request controller added in init.
        val pauseListener = MediationPauseListener(this)
        activityProvider.asPauseSignal().listeners.add(pauseListener)

        Logger.debug("Registering the autorequest restarter for this session")
        val autoRequestRestarter = AutoRequestRestarter(autoRequestController, executorService)
        // A separate pause signal drives the restarter. The restarter also listens to display
        // events on its own executor and to activity lifecycle changes.
        val restarterSignal = ActivityPauseSignal(500, "Autorequest restarter signal")
        activityProvider.addPauseSignal(restarterSignal)
        restarterSignal.listeners.add(autoRequestRestarter)
        adLifecycleEventStream.displayEvents.addListener(autoRequestRestarter, autoRequestRestarter.executor)
        activityProvider.addLifecycleListener(autoRequestRestarter)

        // Once adapter configuration finishes, a MediationRetryAction for this manager is run on
        // executorService.
        adapterPool.configurationFinished
            .run {
                ConcurrencyErrors.runWhenDone(
                    this,
                    executorService,
                    MediationRetryAction(this@MediationManager)
                )
            }

        observeConfigurationLoaded()
    }

    /**
     * Builds a fresh request from the public arguments. No display handler or start callback is
     * passed, so only the returned future reports the outcome.
     */
    override fun requestForPlacement(
        adType: AdType,
        placementId: Int,
        options: RequestOptions?
    ): SettableFuture<PlacementRequestResult?> {
        return performRequest(
            MediationRequest(adType, placementId, options),
            null,
            null
        )
    }

    override fun request(request: MediationRequest): SettableFuture<PlacementRequestResult?> {
        return performRequest(request, null, null)
    }

    /**
     * Waits until the SDK is ready and then refetches the config with both refresh flags set to
     * true, unlike the session-resume refresh.
     */
    override fun refreshMediationConfig() {
        runWhenSdkReady {
            mediateEndpointHandler.mediateEndpointRequester.fetchConfig(
                MediateRefreshCallback(mediateEndpointHandler, true),
                true
            )
        }
    }

    /**
     * Sends one AdTypeRequest display event per invalidated placement id. An empty set sends
     * nothing.
     */
    override fun notifyInvalidatedFills(invalidatedFills: Set<Int>, adType: AdType) {
        for (id in invalidatedFills) {
            adLifecycleEventStream.displayEvents.sendEvent(AdTypeRequest(adType, id))
        }
    }

    /**
     * Only placements with auto-request enabled are requested again. Each gets a new auto-request
     * built from ad type and id alone, so options from the earlier request are not carried over.
     */
    override fun autoRequestInvalidatedFills(invalidatedFills: Set<Int>, adType: AdType) {
        val aRids = invalidatedFills.filter { rid ->
            autoRequestController.isAutoRequestEnabled(rid)
        }

        aRids.forEach { placementId ->
            MediationRequest(adType, placementId).run {
                setAutoRequest()
                performRequest(this, null, null)
            }
        }
    }

    /**
     * Works on a copy marked as auto-request, so the caller's request object is left unchanged.
     * The copy goes through request and so through performRequest, including its deduplication.
     */
    override fun autoRequest(mediationRequest: MediationRequest) {
        MediationRequest(mediationRequest).apply { setAutoRequest() }
            .also { request(it) }
    }

    /**
     * Returns 0 until the mediation config has loaded; after that, the current session's count for
     * this ad type.
     */
    override fun getImpressionCount(adType: AdType): Int {
        return if (mediationConfig.isLoaded) {
            userSessionTracker.currentSession.impressionsFor(adType)
        } else {
            0
        }
    }

    /**
     * Deferred until adapter configuration finishes. Adapters that are not initialized are
     * skipped. Locking on the manager keeps two mute calls from interleaving their loops over the
     * adapters.
     */
    override fun muteAds(muted: Boolean) {
        ConcurrencyErrors.runWhenDone(adapterPool.configurationFinished, executorService) {
            synchronized(this@MediationManager) {
                adapterPool.all.filter { adapter ->
                    adapter.isInitialized
                }.forEach {
                    Logger.debug("changing mute state on adapter ${it.marketingName} to $muted")
                    it.muteAds(muted)
                }
            }
        }
    }

    /**
     * Banners look up the result through the banner view's current show; interstitial and rewarded
     * use the cached audit result. Other ad types are ignored, as is a banner id with no view.
     */
    override fun sendLossNotification(adType: AdType, placementId: Int, reason: LossNotificationReason) {
        when (adType) {
            AdType.BANNER -> {
                val bannerView = bannerController.getBannerView(placementId)
                if (bannerView != null) {
                    bannerView.placementShow?.placementRequestResult?.let {
                        analyticsReporter.reportLossNotification(it, reason)
                    } ?: Logger.info("placementRequestResult was null - unable to dispatch loss notification")
                }
            }
            AdType.INTERSTITIAL, AdType.REWARDED -> {
                placementsHandler.getAuditResultImmediately(adType, placementId)?.let {
                    // No loss notification is reported for a cached result without a fill.
                    if (it.isFill) {
                        analyticsReporter.reportLossNotification(it, reason)
                    }
                }
            }
            else -> { }
        }
    }


    /**
     * First re-validates the cached fill. If that fails, it tries the placement's fallback modes.
     * Exactly one positive report comes from either path, and a negative report is sent only when
     * both fail.
     */
    override fun isAvailable(placementId: Int, adType: AdType): Boolean {
        var wasAvailable = false
        val availabilityResult =
            placementsHandler.getAuditResultImmediately(adType, placementId)

        // validateFill can evict a stale winner and start an auto-request, so checking
        // availability may change the cache.
        availabilityResult?.let {
            wasAvailable = validateFill(it)
            if (wasAvailable) {
                analyticsReporter.reportAvailabilityCheck(
                    placementId,
                    adType,
                    true,
                    it.winnerSource,
                    it.mediationRequest.requestId,
                    it.mediationRequest.mediationSessionId,
                    it.winner?.networkModel
                )
            }
        }

        if (!wasAvailable) {
            // The callback reports availability as true using the network model, source and ids it
            // receives for the fallback winner, not those of the cached result.
            val availabilityCheckCallback =
                AvailabilityFallbackCallback {
                        networkModel: NetworkModel,
                        winnerSource: PlacementRequestResult.ResultSource,
                        requestId: String?,
                        mediationSessionId: String? ->
                    analyticsReporter.reportAvailabilityCheck(
                        placementId,
                        adType,
                        true,
                        winnerSource,
                        requestId,
                        mediationSessionId,
                        networkModel
                    )
                }

            val placementForId =
                unavailabilityFallbackHandler.placementsHandler.getPlacementForId(placementId)
            // Fallbacks run only for a real placement whose ad type matches the query; an unknown
            // id resolves to the dummy placement and yields false.
            val fallbackPlacement =
                if (placementForId != Placement.DUMMY_PLACEMENT && placementForId.adType == adType) {
                    placementForId
                } else {
                    null
                }

            wasAvailable = if (fallbackPlacement != null) {
                // The setting defaults to NONE. Its ordinal selects the order: 0 tries WATERFALL
                // then EXCHANGE, 1 and 3 try EXCHANGE then WATERFALL, 2 and 4 try nothing, and any
                // other ordinal throws.
                val fallbackMode = fallbackPlacement.defaultAdUnit.settings
                    .get("fallback_mode_on_show", FallbackMode.NONE)
                // order in which the fallback modes are tried
                val fallbackOrder: List<FallbackMode> = when (fallbackMode.ordinal) {
                    0 -> listOf(FallbackMode.WATERFALL, FallbackMode.EXCHANGE)
                    1, 3 -> listOf(FallbackMode.EXCHANGE, FallbackMode.WATERFALL)
                    2 -> emptyList()
                    4 -> emptyList()
                    else -> throw NoWhenBranchMatchedException()
                }
                unavailabilityFallbackHandler.runFallbacks(
                    fallbackPlacement,
                    fallbackOrder,
                    availabilityCheckCallback
                )
            } else {
                false
            }
        }

        // All three ids and the model are null here because no winner exists to describe.
        if (!wasAvailable) {
            analyticsReporter.reportAvailabilityCheck(placementId, adType, false, null, null, null, null)
        }

        Logger.debug("MediationManager - isAvailable ($adType, $placementId) - $wasAvailable")
        return wasAvailable
    }


    /**
     * Returns data in one of four cases. A validated fill gives the winner's data with its
     * pricing. Otherwise an unavailable object is returned, with its ad unit and request id taken
     * from the cached result, from the placement's default ad unit with id "0", or null with "0"
     * for unknown placements.
     */
    override fun getImpressionData(placementId: Int, adType: AdType): ImpressionData {
        val placement = placementsHandler.placements[placementId]

        // A placement registered under a different ad type is treated as unknown.
        if (placement != null && placement.adType == adType) {
            val result =
                placementsHandler.getAuditResultImmediately(adType, placementId)

            if (result != null) {
                // Re-validation can evict the winner and trigger an auto-request, just as in
                // isAvailable.
                if (validateFill(result)) {
                    val adDisplay = result.winner
                    if (adDisplay != null) {
                        return ImpressionDataInternal.create(
                            adDisplay, adDisplay.pricingValue, userSessionTracker
                        )
                    }
                }
                // A validated fill whose winner is null also ends here, with the cached result's
                // ad unit and request id.
                return ImpressionDataUnavailable(
                    adType.getPlacementType(),
                    userSessionTracker.currentSession.impressionsFor(adType),
                    result.adUnitId.toString(),
                    result.mediationRequest.requestId)
            }

            // placement is known but we haven't requested it yet
            return ImpressionDataUnavailable(
                adType.getPlacementType(),
                userSessionTracker.currentSession.impressionsFor(adType),
                "${placement.defaultAdUnit.placementId}",
                "0")
        }

        // placement is not known to us
        return ImpressionDataUnavailable(
            adType.getPlacementType(),
            userSessionTracker.currentSession.impressionsFor(adType),
            null,
            "0"
        )
    }

    /**
     * Return the backoff intervals to be used for the automatic reloading of fills
     */
    private fun getAutoRequestBackoffIntervals(adType: AdType): LongArray {
        // Each of interstitial, rewarded and banner reads auto_request_backoff from its own config
        // section and falls back to the shared defaults when the key is missing. Every other ad
        // type uses the defaults directly. The caller reads the values as seconds.
        val config = mediationConfig.sdkConfiguration
        val backoffIntervals: LongArray = when (adType) {
            AdType.INTERSTITIAL -> config.getInterstitialConfig()
                .get(
                    "auto_request_backoff",
                    AutoRequestDefaults.DEFAULT_BACKOFF_INTERVALS
                )
            AdType.REWARDED -> config.getRewardedConfig()
                .get(
                    "auto_request_backoff",
                    AutoRequestDefaults.DEFAULT_BACKOFF_INTERVALS
                )
            AdType.BANNER -> config.getBannerConfig()
                .get(
                    "auto_request_backoff",
                    AutoRequestDefaults.DEFAULT_BACKOFF_INTERVALS
                )
            else ->
                AutoRequestDefaults.DEFAULT_BACKOFF_INTERVALS
        }
        return backoffIntervals
    }
}
