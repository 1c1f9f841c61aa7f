/*
 * Builds the SDK's object graph on demand. Each public property is a lazy whose initializer calls
 * a private factory, and that factory pulls its own dependencies from this same locator, so a read
 * creates only what it reaches and later reads return the same instance. One ContextReference and
 * one scheduled executor are threaded through nearly everything. FairBid and the offer wall each
 * get a parallel chain of event factory, sender, queuing sender and blocking sender. Dependencies
 * that would lead back to a value still being built are passed as a lazy or a lambda, so they are
 * read only at call time.
 */
package com.fyber.fairbid.internal

import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.fyber.fairbid.ActiveUserReporter
import com.fyber.fairbid.AdEventFactory
import com.fyber.fairbid.AdImageReporter
import com.fyber.fairbid.AdSdk
import com.fyber.fairbid.AdvertisingIdCallable
import com.fyber.fairbid.AnalyticsEventConfig
import com.fyber.fairbid.AnrReporter
import com.fyber.fairbid.AnrStore
import com.fyber.fairbid.AppInfoUtils
import com.fyber.fairbid.AutoRequestController
import com.fyber.fairbid.BackgroundSignal
import com.fyber.fairbid.BannerController
import com.fyber.fairbid.BlockingEventSender
import com.fyber.fairbid.ClockedMapStore
import com.fyber.fairbid.ConsentPurpose
import com.fyber.fairbid.ConsoleLogSink
import com.fyber.fairbid.CrashEventFactoryProvider
import com.fyber.fairbid.CrashReportHandler
import com.fyber.fairbid.CrashReportUtils
import com.fyber.fairbid.DisplayManager2
import com.fyber.fairbid.EventDispatcher
import com.fyber.fairbid.EventHub
import com.fyber.fairbid.EventSender
import com.fyber.fairbid.ExecutorSchedulerAdapter
import com.fyber.fairbid.ExpirableRegistry
import com.fyber.fairbid.FairBidThreadFactory
import com.fyber.fairbid.FirstStartTimestampRecorder
import com.fyber.fairbid.ForegroundRunnableFactory
import com.fyber.fairbid.GdprConsentDefaults
import com.fyber.fairbid.HandlerExecutorService
import com.fyber.fairbid.IdUtils
import com.fyber.fairbid.ImpressionsStore
import com.fyber.fairbid.InstallIdProvider
import com.fyber.fairbid.InstallMetricsManager
import com.fyber.fairbid.ListenerHandler
import com.fyber.fairbid.LogRouter
import com.fyber.fairbid.MediateEndpointInfoProvider
import com.fyber.fairbid.MediationCacheStore
import com.fyber.fairbid.MediationDependencies
import com.fyber.fairbid.MediationEventReporter
import com.fyber.fairbid.OdtIdRequester
import com.fyber.fairbid.OfferWallIdUtils
import com.fyber.fairbid.OfferWallParamsBuilder
import com.fyber.fairbid.OfferWallTrackingIds
import com.fyber.fairbid.PlacementEventDispatcher
import com.fyber.fairbid.PlacementIdLookup
import com.fyber.fairbid.PlacementIdProviderHolder
import com.fyber.fairbid.PreferenceStore
import com.fyber.fairbid.PrivacyHandler
import com.fyber.fairbid.PrivacyInfoProvider
import com.fyber.fairbid.PrivacyState
import com.fyber.fairbid.PrivacyStore
import com.fyber.fairbid.ProgrammaticInfoRetriever
import com.fyber.fairbid.QueuingEventSender
import com.fyber.fairbid.RequestParamsProvider
import com.fyber.fairbid.SchedulerContext
import com.fyber.fairbid.ScreenHelper
import com.fyber.fairbid.SdkEventReporter
import com.fyber.fairbid.SdkInitializer
import com.fyber.fairbid.SdkStartCounters
import com.fyber.fairbid.SdkStartEventTracker
import com.fyber.fairbid.SdkStartedFailReference
import com.fyber.fairbid.SessionData
import com.fyber.fairbid.SessionTimeTracker
import com.fyber.fairbid.StartFailureReporter
import com.fyber.fairbid.TcfConsentChecker
import com.fyber.fairbid.TestSuiteEventSenders
import com.fyber.fairbid.TestSuiteUtils
import com.fyber.fairbid.UnavailabilityFallbackHandler
import com.fyber.fairbid.UserSettings
import com.fyber.fairbid.VersionInfo
import com.fyber.fairbid.WrappingScheduledExecutor
import com.fyber.fairbid.ads.OfferWallStartOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.http.requests.UrlParametersProvider
import com.fyber.fairbid.internal.utils.DeviceUtils
import com.fyber.fairbid.internal.utils.OSUtils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.MediationManager
import com.fyber.fairbid.mediation.abstr.FetchCacheKeyPlacementIdProvider
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.config.MediateEndpointRequester
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.mediation.data.AdapterStatusRepository
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import com.fyber.fairbid.sdk.session.UserSessionManager
import com.fyber.fairbid.sdk.session.UserSessionStorage
import com.fyber.fairbid.sdk.session.UserSessionTracker
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds every component. Lazy delegates in Kotlin's default mode are synchronized, so two threads
 * reading the same property at once still get one instance. A read of a property from inside its
 * own initializer, on the same thread, would run that initializer again recursively. This is why
 * the cyclic dependencies below are deferred.
 */
internal class FairBidServiceLocator {

    companion object {
        /**
         * Process-wide instance, created on the first access to instance. A FairBidServiceLocator
         * constructed directly gets its own separate graph that shares nothing with this one.
         */
        val instance: FairBidServiceLocator by lazy { FairBidServiceLocator() }
    }

    /**
     * One BackgroundSignal is shared by the context reference and by both AdEventFactory
     * instances, so they all see the same object.
     */
    val bootstrap = lazy {
        BackgroundSignal()
    }

    /**
     * The single ContextReference behind both getContextProvider and getActivityProvider. Every
     * cast to ContextReference in this class relies on that and always succeeds.
     */
    val contextReference = lazy {
        ContextReference(bootstrap.value)
    }

    val baseListenerHandler = lazy {
        ListenerHandler()
    }

    /**
     * Reading this builds osUtils and utils first. settings wraps this state, so reading settings
     * builds all three.
     */
    val fairBidState = lazy {
        createFairBidState(deps = this)
    }

    private fun createFairBidState(deps: FairBidServiceLocator): FairBidState {
        return FairBidState(deps.osUtils.value, deps.utils.value)
    }

    /**
     * The same PrivacyState goes to the id utilities, the URL parameters, the adapter pool and the
     * start tracker. createCoreComponent also hands it to the crash handler as advertisingIdState.
     */
    val settings = lazy {
        createSettings(deps = this)
    }

    private fun createSettings(deps: FairBidServiceLocator): PrivacyState {
        return PrivacyState(deps.fairBidState.value)
    }

    /**
     * Returns whether the TCF checker reports the FAIRBID purpose as blocked. It is handed to
     * IdUtils inside a lambda, so the answer reflects the consent at each call, not at creation.
     */
    private fun isFairBidEnabled(deps: FairBidServiceLocator): Boolean {
        return deps.featureFlags.value.isBlocked(ConsentPurpose.FAIRBID)
    }

    /**
     * This property holds the IdUtils built below. The separate EventDispatcher instance is held
     * by impressionLimiter.
     */
    val eventDispatcher = lazy {
        createEventDispatcher(deps = this)
    }

    private fun createEventDispatcher(deps: FairBidServiceLocator): IdUtils {
        // The reference is kept in a local so one object supplies both the constructor argument
        // and the application context for AdvertisingIdCallable.
        val reference = deps.getContextProvider() as ContextReference
        return IdUtils(
            reference,
            deps.getActivityProvider() as ContextReference,
            deps.settings.value,
            deps.executor.value,
            AdvertisingIdCallable(reference.applicationContext),
            { isFairBidEnabled(deps) }
        )
    }

    /**
     * The same check as isFairBidEnabled, but for the OFFERWALL purpose. It is evaluated each time
     * the lambda runs.
     */
    private fun isOfferWallEnabled(deps: FairBidServiceLocator): Boolean {
        return deps.featureFlags.value.isBlocked(ConsentPurpose.OFFERWALL)
    }

    val offerWall = lazy {
        createOfferWall(deps = this)
    }

    /**
     * Copies whatever offerWallOptions holds at first access. If the reference was never set, this
     * passes null, and later changes to offerWallOptions never reach this instance.
     */
    private fun createOfferWall(deps: FairBidServiceLocator): OfferWallIdUtils {
        return OfferWallIdUtils(
            deps.getContextProvider() as ContextReference,
            deps.getActivityProvider() as ContextReference,
            deps.offerWallOptions.get(),
            deps.settings.value,
            deps.executor.value,
            { isOfferWallEnabled(deps) }
        )
    }

    /**
     * fairBidState reads this, configured with Constants.MINIMUM_SUPPORTED_SDK_VERSION.
     */
    val osUtils = lazy {
        OSUtils(Constants.MINIMUM_SUPPORTED_SDK_VERSION)
    }

    /**
     * Takes the context through requireContext at first read, as deviceUtils, appCache,
     * userSessionManager and most other factories do. createDeviceId instead checks
     * getApplicationContext for null first.
     */
    val screenUtils = lazy {
        ScreenUtils((getContextProvider() as ContextReference).requireContext())
    }

    val deviceUtils = lazy {
        createDeviceUtils(deps = this)
    }

    private fun createDeviceUtils(deps: FairBidServiceLocator): DeviceUtils {
        return DeviceUtils((deps.getContextProvider() as ContextReference).requireContext())
    }

    val utils = lazy {
        createUtils()
    }

    private fun createUtils(): Utils {
        return Utils()
    }

    /**
     * Creating this pulls in most of the graph, including the executor, adapter pool, placements
     * handler, mediation requester and fallback handler. Each of these is built once and shared
     * with the other components that take it.
     */
    val mediationManager = lazy {
        createMediationManager(deps = this)
    }

    private fun createMediationManager(deps: FairBidServiceLocator): MediationManager {
        return MediationManager(
            deps.executor.value, deps.getActivityProvider() as ContextReference,
            deps.adStateTracker.value, deps.clockHelper.value, deps.adSdk.value,
            deps.fetchGateway.value,
            deps.adapterPool.value, deps.mediationConfig.value, deps.userSessionTracker.value,
            deps.placementsHandler.value, deps.adFetchTracker.value,
            deps.mediationRequester.value, deps.adRefreshManager.value,
            deps.loadRequester.value,
            deps.onScreenAdTracker.value,
            deps.processInfo.value,
            deps.adRequestTracker.value,
            deps.requestFactory.value, deps.sdkContext.value,
            deps.fetchCacheKeyProvider.value,
            deps.fetchCacheRegistry.value,
            deps.localStorage.value
        )
    }

    /**
     * Built around eventHub, so the first read of the executor creates EventHub first, and
     * EventHub receives this whole locator.
     */
    val executor = lazy {
        WrappingScheduledExecutor(eventHub.value).apply {
            // Idle threads are released after 10 seconds. Because core-thread timeout is also
            // enabled, this applies to core threads too, so an unused pool can shrink to no
            // threads.
            setKeepAliveTime(10L, TimeUnit.SECONDS)
            allowCoreThreadTimeOut(true)
            // Every thread the pool creates from here on comes from FairBidThreadFactory.
            threadFactory = FairBidThreadFactory()
        }
    }

    /**
     * Pairs the main-looper handler with eventHub. This gives the components that take eventBus a
     * second execution path besides the pooled executor.
     */
    val eventBus = lazy {
        HandlerExecutorService(mainHandler.value, eventHub.value)
    }

    /**
     * Both queuing senders and both start trackers share this one ForegroundRunnableFactory, which
     * is built over the activity provider and the executor.
     */
    val adEventSender = lazy {
        ForegroundRunnableFactory(getActivityProvider() as ContextReference, executor.value)
    }

    /**
     * A single clock shared by nearly every component, so all time-based logic reads from one
     * source.
     */
    val clockHelper = lazy {
        Utils.ClockHelper()
    }

    val preferenceStore = lazy {
        createPreferenceStore()
    }

    private fun createPreferenceStore(): PreferenceStore {
        return PreferenceStore()
    }

    /**
     * Fetch results get their times from the shared clock.
     */
    val fetchResultFactory = lazy {
        createFetchResultFactory(deps = this)
    }

    private fun createFetchResultFactory(deps: FairBidServiceLocator): FetchResult.Factory {
        return FetchResult.Factory(deps.clockHelper.value)
    }

    val listenerHandler = lazy {
        createListenerHandler(deps = this)
    }

    /**
     * Listener callbacks are given the main-looper handler. Building this also builds adSdk, which
     * is why the adapter pool that needs it is deferred in createPrivacyStore.
     */
    private fun createListenerHandler(deps: FairBidServiceLocator): FairBidListenerHandler {
        return FairBidListenerHandler(deps.mainHandler.value, deps.adSdk.value)
    }

    val networkHelper = lazy {
        createNetworkHelper(deps = this)
    }

    /**
     * AdImageReporter depends on adSdk, so the first read of networkHelper also creates adSdk.
     */
    private fun createNetworkHelper(deps: FairBidServiceLocator): AdImageReporter {
        return AdImageReporter(deps.adSdk.value)
    }

    val httpClient = lazy {
        createHttpClient(deps = this)
    }

    /**
     * The OfferWallSession made here uses the same preference store and clock as adStatsTracker,
     * but it is a separate instance.
     */
    private fun createHttpClient(deps: FairBidServiceLocator): InstallIdProvider {
        return InstallIdProvider((deps.getContextProvider() as ContextReference).requireContext(), OfferWallSession(
            deps.preferenceStore.value, deps.clockHelper.value
        ))
    }

    /**
     * Runs createCoreComponent with the required context and caches the result. Later direct calls
     * to createCoreComponent create further objects that are not stored here.
     */
    val adSdk = lazy {
        createCoreComponent((getContextProvider() as ContextReference).requireContext())
    }

    /**
     * eventSubscriber receives this same CrashReportUtils instance as its appCache argument.
     */
    private fun createAppCache(deps: FairBidServiceLocator): CrashReportUtils {
        return CrashReportUtils((deps.getContextProvider() as ContextReference).requireContext(), deps.executor.value)
    }

    private fun createEventSubscriber(deps: FairBidServiceLocator): CrashReportHandler {
        (deps.getContextProvider() as ContextReference).requireContext()

        // Its event factory shares loadCoordinator, httpClient, cacheKeyProvider, the session
        // manager and bootstrap with the other factories. Its EventSender routes through
        // LogRouter, while the other senders use ConsoleLogSink. Its provider fields are assigned
        // later, by createCoreComponent and createOfferWallManager.
        return CrashReportHandler(
            CrashEventFactoryProvider(
                (deps.getContextProvider() as ContextReference).requireContext(), deps.loadCoordinator.value,
                deps.clockHelper.value, deps.httpClient.value, deps.cacheKeyProvider.value,
                deps.userSessionManager.value, deps.bootstrap.value
            ),
            EventSender(
                ExecutorSchedulerAdapter(deps.executor.value), LogRouter
            ),
            deps.loadCoordinator.value,
            deps.appCache.value,
            deps.adRequestTracker.value
        )
    }

    val eventSubscriber = lazy {
        createEventSubscriber(deps = this)
    }

    val appCache = lazy {
        createAppCache(deps = this)
    }

    private fun createAdStateTracker(deps: FairBidServiceLocator): PlacementEventDispatcher {
        return PlacementEventDispatcher(
            deps.mediationConfig.value, deps.placementsHandler.value
        ).apply {
            // The listener is attached before the dispatcher is returned, so the shared
            // onScreenAdTracker has it from the moment any other component can see it.
            addEventListener(deps.onScreenAdTracker.value, deps.executor.value)
        }
    }

    /**
     * Reads settings.autoRequestingEnabled when it is created. PlacementIdLookup wraps
     * placementsHandler, which needs adSdk, so this must not be read eagerly while adSdk is being
     * built.
     */
    private fun createFetchGateway(deps: FairBidServiceLocator): AutoRequestController {
        return AutoRequestController(
            deps.settings.value.autoRequestingEnabled,
            deps.executor.value,
            PlacementIdLookup(deps.placementsHandler.value),
            deps.mediationConfig.value
        )
    }

    val loadCoordinator = lazy {
        createLoadCoordinator(deps = this)
    }

    /**
     * cacheKeyProvider also reads httpClient, so both arguments rest on the same
     * InstallIdProvider.
     */
    private fun createLoadCoordinator(deps: FairBidServiceLocator): SessionData {
        return SessionData(
            deps.httpClient.value,
            deps.cacheKeyProvider.value
        )
    }

    val urlParametersProvider = lazy {
        createUrlParametersProvider(deps = this)
    }

    /**
     * Gathers settings, ids, screen, privacy and install sources into one provider.
     * MediateEndpointRequester in createMediationRequester consumes it.
     */
    private fun createUrlParametersProvider(deps: FairBidServiceLocator): UrlParametersProvider {
        return UrlParametersProvider(
            deps.settings.value,
            deps.utils.value,
            deps.loadCoordinator.value,
            deps.screenUtils.value,
            deps.eventDispatcher.value,
            deps.privacyStore.value,
            deps.httpClient.value
        )
    }

    val screenHelper = lazy {
        createScreenHelper(deps = this)
    }

    private fun createScreenHelper(deps: FairBidServiceLocator): ScreenHelper {
        return ScreenHelper(
            deps.screenUtils.value,
            deps.adSdk.value
        )
    }

    val fetchGateway = lazy {
        createFetchGateway(this)
    }

    private fun createDeviceId(deps: FairBidServiceLocator): VersionInfo {
        // The version comes from AppInfoUtils only when an application context exists; otherwise
        // the literal "0" is used. Because the lazy caches its result, a first read made before a
        // context is available keeps "0" for the life of the locator.
        return VersionInfo(if (deps.getContextProvider().applicationContext != null) {
            AppInfoUtils.getAppVersion((deps.getContextProvider() as ContextReference).requireContext())
        } else "0")
    }

    /**
     * SdkStartCounters is keyed to the same VersionInfo that deviceId holds.
     */
    private fun createDeviceSignalProvider(deps: FairBidServiceLocator): InstallMetricsManager {
        return InstallMetricsManager(
            SdkStartCounters(
                (deps.getContextProvider() as ContextReference).requireContext(), deps.deviceId.value
            ),
            deps.clockHelper.value
        )
    }

    val deviceId = lazy {
        createDeviceId(deps = this)
    }

    val deviceSignalProvider = lazy {
        createDeviceSignalProvider(deps = this)
    }

    /**
     * TestSuiteUtils over the version info. The endpoint info provider and the endpoint requester
     * share this same instance.
     */
    val headerProvider = lazy {
        TestSuiteUtils(deviceId.value)
    }

    /**
     * A ClockedMapStore driven by the shared clock, passed to placementsHandler and to
     * MediationEventReporter.
     */
    val timestampProvider = lazy {
        ClockedMapStore(clockHelper.value)
    }

    val userSessionManager = lazy {
        createUserSessionManager(deps = this)
    }

    private fun createUserSessionManager(deps: FairBidServiceLocator): UserSessionManager {
        // The session storage is backed by the shared preferences returned from
        // UserSessionStorage.sharedPrefs for this context.
        val storage = UserSessionStorage(
            UserSessionStorage.sharedPrefs((deps.getContextProvider() as ContextReference).requireContext())
        )
        return UserSessionManager(storage, deps.clockHelper.value)
    }

    val userSessionTracker = lazy {
        createUserSessionTracker(deps = this)
    }

    /**
     * The tracker gets both the manager and the manager's own storage, so both work on one
     * UserSessionStorage.
     */
    private fun createUserSessionTracker(deps: FairBidServiceLocator): UserSessionTracker {
        return UserSessionTracker(
            deps.executor.value,
            deps.clockHelper.value,
            deps.userSessionManager.value,
            deps.userSessionManager.value.storage
        )
    }

    /**
     * The adapter pool gets a new LocationProvider, plus listenerHandler and networkHelper, both
     * of which build adSdk. For that reason privacyStore reaches this pool only through a lazy.
     */
    private fun createAdapterPool(deps: FairBidServiceLocator): AdapterPool {
        return AdapterPool(
            deps.getContextProvider() as ContextReference, deps.executor.value, deps.eventBus.value, LocationProvider(),
            deps.clockHelper.value, deps.fetchResultFactory.value, deps.screenUtils.value, deps.listenerHandler.value,
            deps.networkHelper.value, deps.utils.value, deps.deviceUtils.value, deps.mediationConfig.value,
            deps.settings.value
        )
    }

    /**
     * One MediationConfig instance is shared by the adapter pool, placements handler, requester,
     * fallback handler and others, so they all refer to the same configuration object.
     */
    private fun createMediationConfig(): MediationConfig {
        return MediationConfig()
    }

    private fun createLoadRequester(deps: FairBidServiceLocator): BannerController {
        // The banner controller shares adStateTracker, adSdk, the executor and eventBus with the
        // rest of the graph.
        return BannerController(
            deps.adStateTracker.value,
            deps.adSdk.value,
            deps.executor.value,
            deps.eventBus.value,
            deps.getActivityProvider() as ContextReference
        )
    }

    /**
     * Passes getApplicationContext straight through, without requireContext. The store receives
     * whatever the provider returns at first read, null included.
     */
    private fun createLocalStorage(deps: FairBidServiceLocator): ImpressionsStore {
        return ImpressionsStore(
            deps.getContextProvider().applicationContext
        )
    }

    /**
     * Needs adSdk, placementLoader, queueManager and adRequestTracker. placementLoader in turn
     * needs adapterPool, so reading this builds a large share of the graph.
     */
    private fun createPlacementsHandler(deps: FairBidServiceLocator): PlacementsHandler {
        return PlacementsHandler(
            deps.mediationConfig.value,
            deps.localStorage.value,
            deps.executor.value,
            deps.adSdk.value,
            deps.clockHelper.value,
            deps.timestampProvider.value,
            deps.eventDispatcher.value,
            deps.httpClient.value,
            deps.privacyStore.value,
            deps.screenUtils.value,
            deps.fetchResultFactory.value,
            deps.placementLoader.value,
            deps.queueManager.value,
            deps.adRequestTracker.value,
            deps.loadCoordinator.value,
            deps.requestFactory.value,
            deps.fetchCacheKeyProvider.value
        )
    }

    /**
     * This ExpirableRegistry runs on the executor and the shared clock. mediationManager,
     * placementLoader and adLoader all take it as adFetchTracker.
     */
    private fun createAdFetchTracker(deps: FairBidServiceLocator): ExpirableRegistry {
        return ExpirableRegistry(
            deps.executor.value,
            deps.clockHelper.value
        )
    }

    private fun createAdapterStatusRepository(): AdapterStatusRepository {
        return AdapterStatusRepository()
    }

    private fun createMediationRequester(deps: FairBidServiceLocator): SdkInitializer {
        // The endpoint info provider and the requester share the executor and headerProvider. The
        // requester also uses urlParametersProvider and requestFactory.
        val endpointInfoProvider = MediateEndpointInfoProvider(
            deps.eventBus.value,
            deps.executor.value,
            deps.getActivityProvider() as ContextReference,
            deps.headerProvider.value
        )
        // The SdkInitializer gets a MediationCacheStore created inside this factory. The lazy
        // property makes sure it is created only once.
        return SdkInitializer(
            MediateEndpointRequester(
                (deps.getContextProvider() as ContextReference).requireContext(), deps.executor.value,
                endpointInfoProvider,
                deps.clockHelper.value,
                deps.urlParametersProvider.value,
                deps.headerProvider.value,
                deps.requestFactory.value
            ), deps.mediationConfig.value, deps.placementsHandler.value, deps.fairBidState.value,
            deps.eventDispatcher.value, deps.requestFactory.value, deps.adStateTracker.value, deps.adSdk.value,
            deps.listenerHandler.value, deps.adapterPool.value, deps.userSessionTracker.value,
            deps.privacyStore.value, deps.executor.value, deps.sdkContext.value,
            MediationCacheStore((deps.getContextProvider() as ContextReference).requireContext())
        )
    }

    val adStateTracker = lazy {
        createAdStateTracker(deps = this)
    }

    val loadRequester = lazy {
        createLoadRequester(deps = this)
    }

    /**
     * Combines almost every mediation component, including mediationManager and
     * mediationRequester, so reading adLoader creates them.
     */
    private fun createAdLoader(deps: FairBidServiceLocator): DisplayManager2 {
        return DisplayManager2(
            deps.executor.value,
            deps.adStateTracker.value,
            deps.clockHelper.value,
            deps.adSdk.value,
            deps.fetchGateway.value,
            deps.mediationConfig.value,
            deps.localStorage.value,
            deps.placementsHandler.value,
            deps.adFetchTracker.value,
            deps.mediationManager.value,
            deps.mediationRequester.value,
            deps.adRefreshManager.value,
            deps.onScreenAdTracker.value,
            deps.fetchCacheKeyProvider.value
        )
    }

    val adapterPool = lazy {
        createAdapterPool(deps = this)
    }

    val mediationConfig = lazy {
        createMediationConfig()
    }

    val placementsHandler = lazy {
        createPlacementsHandler(deps = this)
    }

    val localStorage = lazy {
        createLocalStorage(deps = this)
    }

    val adFetchTracker = lazy {
        createAdFetchTracker(deps = this)
    }

    val placementLoader = lazy {
        createPlacementLoader(deps = this)
    }

    val adRefreshManager = lazy {
        createAdRefreshManager(deps = this)
    }

    val adStatusRepository = lazy {
        createAdapterStatusRepository()
    }

    val mediationRequester = lazy {
        createMediationRequester(deps = this)
    }

    val adLoader = lazy {
        createAdLoader(deps = this)
    }

    /**
     * Both start as null. Any component may swap them atomically without further locking.
     */
    val activeAdReference = AtomicReference<Any?>()

    val lastAdReference = AtomicReference<Any?>()

    val cacheKeyProvider = lazy {
        createCacheKeyProvider(deps = this)
    }

    /**
     * Unset until something assigns it. offerWall and createOfferWallManager read it with get()
     * when they are first built, so it has to be set before those properties are read.
     */
    val offerWallOptions = AtomicReference<OfferWallStartOptions>()

    /**
     * The params builder and SessionTimeTracker are created first, and SdkStartEventTracker takes
     * both. Only after that can the failure reporter, which needs the tracker, be attached back
     * onto SessionTimeTracker.
     */
    private fun createOfferWallManager(deps: FairBidServiceLocator): SdkEventReporter {
        val appContext = deps.contextReference.value.requireContext()

        val offerWallParamsBuilder = OfferWallParamsBuilder(
            appContext,
            deps.offerWall.value,
            deps.screenUtils.value,
            deps.httpClient.value,
            deps.utils.value,
            deps.offerWallOptions.get()
        )
        val sessionTimeTracker = SessionTimeTracker(
            deps.loadCoordinator.value,
            deps.offerWallEventSender.value
        )
        val sdkStartEventTracker = SdkStartEventTracker(
            AdSdk.OFFERWALL,
            deps.offerWallSession.value,
            deps.executor.value,
            deps.offerWallExecutor.value,
            sessionTimeTracker,
            offerWallParamsBuilder,
            deps.adEventSender.value,
            deps.loadCoordinator.value,
            deps.offerWallOptions.get()
        )
        // Closes the loop between SessionTimeTracker and SdkStartEventTracker; a reporter can only
        // be built once the tracker exists.
        sessionTimeTracker.reportStartEventFailure = StartFailureReporter(sdkStartEventTracker)
        // Side effect on the shared crash handler: it gets the offer wall options and extras
        // provider only when offerWallManager is first read.
        deps.eventSubscriber.value.offerWallStartOptions = deps.offerWallOptions.get()
        deps.eventSubscriber.value.offerWallParamsProvider = offerWallParamsBuilder

        // The returned reporter uses offerWallSession and offerWallQueuingSender, the offer wall
        // half of the parallel sender chains.
        return SdkEventReporter(
            sdkStartEventTracker,
            deps.offerWallSession.value,
            deps.offerWallQueuingSender.value,
            deps.clockHelper.value,
            deps.processInfo.value
        )
    }

    private fun createCacheKeyProvider(deps: FairBidServiceLocator): OfferWallTrackingIds {
        // Combines httpClient with the OfferWallSession held by adStatsTracker.
        return OfferWallTrackingIds(
            deps.httpClient.value, deps.adStatsTracker.value
        )
    }

    val offerWallManager = lazy {
        createOfferWallManager(deps = this)
    }

    val onScreenAdTracker = lazy {
        createOnScreenAdTracker(deps = this)
    }

    val queueManager = lazy {
        createQueueManager(deps = this)
    }

    val mainHandler = lazy {
        createMainHandler()
    }

    val adRequestTracker = lazy {
        createAdRequestTracker(deps = this)
    }

    val requestFactory = lazy {
        createRequestFactory(deps = this)
    }

    val fetchCacheKeyProvider = lazy {
        createFetchCacheKeyProvider(deps = this)
    }

    val fetchCacheRegistry = lazy {
        createFetchCacheRegistry(deps = this)
    }

    val adStatsTracker = lazy {
        createAdStatsTracker(deps = this)
    }

    /**
     * EventHub gets the locator itself. The executor and eventBus are both wrapped around this
     * hub, so it is always created before either of them.
     */
    val eventHub = lazy {
        createEventHub(deps = this)
    }

    val impressionLimiter = lazy {
        createImpressionLimiter(deps = this)
    }

    private fun createPlacementLoader(deps: FairBidServiceLocator): MediationDependencies {
        // Shares adapterPool, adFetchTracker, adRequestTracker and requestFactory with
        // placementsHandler and mediationManager, so all of them see the same instances.
        return MediationDependencies(
            deps.mediationConfig.value,
            deps.adapterPool.value,
            deps.executor.value,
            deps.adSdk.value,
            deps.clockHelper.value,
            deps.eventDispatcher.value,
            deps.httpClient.value,
            deps.privacyStore.value,
            deps.screenUtils.value,
            deps.fetchResultFactory.value,
            deps.adFetchTracker.value,
            deps.adRequestTracker.value,
            deps.loadCoordinator.value,
            deps.requestFactory.value
        )
    }

    private fun createAdRefreshManager(deps: FairBidServiceLocator): UnavailabilityFallbackHandler {
        // Depends on placementsHandler and placementLoader, so both are built before the fallback
        // handler.
        return UnavailabilityFallbackHandler(
            deps.placementsHandler.value,
            deps.adapterPool.value,
            deps.fetchResultFactory.value,
            deps.clockHelper.value,
            deps.placementLoader.value,
            deps.mediationConfig.value,
            deps.executor.value,
            deps.fetchCacheKeyProvider.value
        )
    }

    private fun createProcessInfo(deps: FairBidServiceLocator): AnrReporter {
        // The ActivityManager is obtained with a safe cast, so a service of another type gives
        // null rather than a ClassCastException. The reporter also gets the package name,
        // eventSubscriber and the executor.
        return AnrReporter(
            AnrStore(deps.getContextProvider() as ContextReference),
            (deps.getContextProvider() as ContextReference).requireContext()
                .getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager,
            ActivityManager.RunningAppProcessInfo().pid,
            (deps.getContextProvider() as ContextReference).requireContext().packageName,
            deps.eventSubscriber.value,
            deps.executor.value
        )
    }

    val processInfo = lazy {
        createProcessInfo(deps = this)
    }

    private fun createFairBidSession(deps: FairBidServiceLocator): AdEventFactory {
        // FairBid's event factory. createOfferWallSession differs only in the AdSdk value; both
        // share loadCoordinator, the clock, httpClient, cacheKeyProvider, the session manager and
        // bootstrap.
        return AdEventFactory(
            (deps.getContextProvider() as ContextReference).requireContext(),
            AdSdk.FAIRBID,
            deps.loadCoordinator.value,
            deps.clockHelper.value,
            deps.httpClient.value,
            deps.cacheKeyProvider.value,
            deps.userSessionManager.value,
            deps.bootstrap.value
        )
    }

    private fun createLoggingExecutor(deps: FairBidServiceLocator): EventSender {
        // Built the same way as createOfferWallExecutor, but each property keeps its own
        // EventSender.
        return EventSender(
            ExecutorSchedulerAdapter(deps.executor.value), ConsoleLogSink
        )
    }

    private fun createEventSender(deps: FairBidServiceLocator): QueuingEventSender {
        // The FairBid queuing sender pairs loggingExecutor with the pooled executor and the shared
        // adEventSender.
        return QueuingEventSender(
            deps.loggingExecutor.value,
            deps.executor.value,
            deps.adEventSender.value
        )
    }

    private fun createQueuingSender(deps: FairBidServiceLocator): BlockingEventSender {
        // Wraps the FairBid queuing sender with the flag true. The offer wall blocking sender is
        // built the same way but with false.
        return BlockingEventSender(
            deps.eventSender.value,
            true,
            AnalyticsEventConfig()
        )
    }

    val fairBidSession = lazy {
        createFairBidSession(deps = this)
    }

    val loggingExecutor = lazy {
        createLoggingExecutor(deps = this)
    }

    val eventSender = lazy {
        createEventSender(deps = this)
    }

    val queuingSender = lazy {
        createQueuingSender(deps = this)
    }

    val sdkContext = lazy {
        createSdkContext(deps = this)
    }

    private fun createOfferWallSession(deps: FairBidServiceLocator): AdEventFactory {
        // The offer wall event factory. It differs from the FairBid one only in AdSdk.OFFERWALL.
        return AdEventFactory(
            (deps.getContextProvider() as ContextReference).requireContext(),
            AdSdk.OFFERWALL,
            deps.loadCoordinator.value,
            deps.clockHelper.value,
            deps.httpClient.value,
            deps.cacheKeyProvider.value,
            deps.userSessionManager.value,
            deps.bootstrap.value
        )
    }

    private fun createOfferWallExecutor(deps: FairBidServiceLocator): EventSender {
        return EventSender(
            ExecutorSchedulerAdapter(deps.executor.value), ConsoleLogSink
        )
    }

    private fun createOfferWallQueuingSender(deps: FairBidServiceLocator): BlockingEventSender {
        return BlockingEventSender(
            deps.offerWallEventSender.value,
            false,
            AnalyticsEventConfig()
        )
    }

    private fun createOfferWallEventSender(deps: FairBidServiceLocator): QueuingEventSender {
        // The offer wall queuing sender. It mirrors createEventSender but sends through
        // offerWallExecutor.
        return QueuingEventSender(
            deps.offerWallExecutor.value,
            deps.executor.value,
            deps.adEventSender.value
        )
    }

    val offerWallSession = lazy {
        createOfferWallSession(deps = this)
    }

    val offerWallExecutor = lazy {
        createOfferWallExecutor(deps = this)
    }

    val offerWallEventSender = lazy {
        createOfferWallEventSender(deps = this)
    }

    val offerWallQueuingSender = lazy {
        createOfferWallQueuingSender(deps = this)
    }

    private fun createAdPipeline(deps: FairBidServiceLocator): TestSuiteEventSenders {
        // Bundles both event factories with their blocking senders. adRequestTracker receives this
        // bundle, so its first read builds both SDK chains.
        return TestSuiteEventSenders(
            deps.fairBidSession.value,
            deps.queuingSender.value,
            deps.offerWallSession.value,
            deps.offerWallQueuingSender.value
        )
    }

    val adPipeline = lazy {
        createAdPipeline(deps = this)
    }

    private fun createSdkContext(deps: FairBidServiceLocator): ActiveUserReporter {
        // Shares mediationConfig, eventDispatcher and requestFactory with the rest of the graph.
        return ActiveUserReporter(
            (deps.getContextProvider() as ContextReference).requireContext(), deps.mediationConfig.value,
            deps.clockHelper.value, deps.executor.value, deps.eventDispatcher.value, deps.requestFactory.value
        )
    }

    /**
     * Returns the shared ContextReference typed as ContextProvider, creating it on the first call.
     */
    fun getContextProvider(): ContextProvider {
        return contextReference.value
    }

    /**
     * Returns the same object as getContextProvider, typed as ActivityProvider.
     */
    fun getActivityProvider(): ActivityProvider {
        return contextReference.value
    }

    // The names the rest of the SDK reads some of these components under.
    fun contextProvider() = getContextProvider()
    fun activityProvider() = getActivityProvider()
    fun getContext() = getContextProvider()
    val crashReporter get() = eventSubscriber
    val crashEventReporter get() = eventSubscriber
    val privacyHandler get() = privacyStore
    val tcfConsentChecker get() = featureFlags
    val installMetricsManager get() = deviceSignalProvider
    val user get() = requestFactory
    val testSuiteUtils = lazy { TestSuiteUtils(deviceId.value) }
    val adHeightCalculator get() = screenHelper

    /**
     * Called only from inside the lazy handed to PrivacyHandler. The pool is therefore built when
     * the handler first asks for it, not when privacyStore is created.
     */
    private fun getAdapterPool(): AdapterPool {
        return adapterPool.value
    }

    // A consent value set at runtime wins; otherwise the stored one is read
    private fun getGdprConsent(): Boolean? {
        // May be null before a context is available; in that case only the runtime default is
        // consulted.
        val appContext = getContextProvider().applicationContext

        var consent = GdprConsentDefaults.consent
        // A negative value means no value. Preferences are read only when the default is unset and
        // a context exists, and they give -1 when the key is absent.
        if (consent < 0 && appContext != null) {
            consent = appContext.getSharedPreferences("fyber.privacy", Context.MODE_PRIVATE)
                .getInt("gdpr_consent", -1)
        }

        // Examples: default -1 with a stored 1 gives true; a stored 0 gives false; no stored key
        // stays -1 and gives null. Any other non-negative value, such as 2, also gives false.
        return if (consent < 0) null else consent == 1
    }

    private fun createPrivacyStore(deps: FairBidServiceLocator): PrivacyHandler {
        // The adapter pool is passed as a lazy because building it reaches adSdk, and
        // createCoreComponent reads requestFactory and so privacyStore. An eager read would
        // re-enter a lazy that is still initializing. Consent is passed as a lambda so it is read
        // again on every call.
        return PrivacyHandler(
            PrivacyStore((deps.getContextProvider() as ContextReference).requireContext()),
            lazy { deps.getAdapterPool() }, { deps.getGdprConsent() }
        )
    }

    val privacyStore = lazy { createPrivacyStore(this) }

    private fun createFeatureFlags(deps: FairBidServiceLocator): TcfConsentChecker {
        // isFairBidEnabled and isOfferWallEnabled both query this TCF checker, which is built over
        // privacyStore.
        return TcfConsentChecker(deps.privacyStore.value)
    }

    val featureFlags = lazy { createFeatureFlags(this) }

    private fun createFetchCacheKeyProvider(deps: FairBidServiceLocator): FetchCacheKeyPlacementIdProvider {
        // Derives placement ids from the adapter pool. fetchCacheRegistry holds this same
        // instance.
        return FetchCacheKeyPlacementIdProvider(
            deps.adapterPool.value
        )
    }

    private fun createFetchCacheRegistry(deps: FairBidServiceLocator): PlacementIdProviderHolder {
        return PlacementIdProviderHolder(
            deps.fetchCacheKeyProvider.value
        )
    }

    private fun createRequestFactory(deps: FairBidServiceLocator): UserSettings {
        // Needs impressionLimiter, which builds fairBidSession and queuingSender, so reading
        // requestFactory creates the FairBid sender chain.
        return UserSettings(
            deps.getContextProvider() as ContextReference,
            deps.eventDispatcher.value,
            deps.privacyStore.value,
            deps.impressionLimiter.value,
            deps.clockHelper.value
        )
    }

    private fun createAdStatsTracker(deps: FairBidServiceLocator): OfferWallSession {
        // Separate from the OfferWallSession inside httpClient, even though both use the same
        // preference store and clock.
        return OfferWallSession(
            deps.preferenceStore.value,
            deps.clockHelper.value
        )
    }

    private fun createEventHub(deps: FairBidServiceLocator): EventHub {
        return EventHub(deps)
    }

    private fun createQueueManager(deps: FairBidServiceLocator): ProgrammaticInfoRetriever {
        // The SchedulerContext is created inside this factory from the executor, the clock and
        // adSdk, so no other component shares it.
        return ProgrammaticInfoRetriever(
            deps.adapterPool.value,
            deps.executor.value,
            deps.onScreenAdTracker.value,
            SchedulerContext(
                deps.executor.value,
                deps.clockHelper.value,
                deps.adSdk.value
            )
        )
    }

    private fun createAdRequestTracker(deps: FairBidServiceLocator): OdtIdRequester {
        // Needs adPipeline, so the first read builds both the FairBid and the offer wall sender
        // chains.
        return OdtIdRequester(
            deps.getContextProvider() as ContextReference,
            deps.clockHelper.value,
            deps.adPipeline.value
        )
    }

    private fun createOnScreenAdTracker(deps: FairBidServiceLocator): OnScreenAdTracker {
        return OnScreenAdTracker(deps.executor.value)
    }

    private fun createMainHandler(): Handler {
        // Bound to the main looper, so it can be created from any thread; getMainLooper does not
        // depend on the calling thread's looper.
        return Handler(Looper.getMainLooper())
    }

    private fun createImpressionLimiter(deps: FairBidServiceLocator): EventDispatcher {
        // Dispatches through FairBid's event factory and its blocking sender.
        return EventDispatcher(
            deps.fairBidSession.value,
            deps.queuingSender.value
        )
    }

    /**
     * FirstStartTimestampRecorder is created before the reporter and gets its failure reference
     * afterwards, since SdkStartedFailReference needs the finished MediationEventReporter.
     * fetchGateway is passed through a lazy because it needs placementsHandler, which needs adSdk.
     * When adSdk calls this function, an eager read would re-enter adSdk's own initializer.
     */
    fun createCoreComponent(context: Context): MediationEventReporter {
        val testSuiteParamsExtractor = RequestParamsProvider(
            context,
            eventDispatcher.value,
            requestFactory.value,
            screenUtils.value,
            httpClient.value,
            utils.value,
            settings.value
        )
        // Records the first start through the FairBid queuing sender and the install metrics
        // manager.
        val queueSdkInitEvent = FirstStartTimestampRecorder(
            loadCoordinator.value,
            eventSender.value,
            deviceSignalProvider.value
        )
        val privacyInfoProvider = PrivacyInfoProvider(privacyStore.value)
        val sdkStartEventTracker = SdkStartEventTracker(
            AdSdk.FAIRBID,
            fairBidSession.value,
            executor.value,
            loggingExecutor.value,
            queueSdkInitEvent,
            testSuiteParamsExtractor,
            adEventSender.value,
            loadCoordinator.value,
            settings.value
        )

        val sdkAdapter = MediationEventReporter(
            fairBidSession.value,
            privacyInfoProvider,
            executor.value,
            clockHelper.value,
            screenUtils.value,
            requestFactory.value,
            queuingSender.value,
            httpClient.value,
            timestampProvider.value,
            lazy { fetchGateway.value },
            sdkStartEventTracker,
            appCache.value
        )
        // Wires the failure path back after construction. Until this assignment the recorder has
        // no reference to report to.
        val isStartedReporter = SdkStartedFailReference(sdkAdapter)
        queueSdkInitEvent.reportStartEventFailure = isStartedReporter
        // Fills the FairBid fields on the shared crash handler. Calling this function again
        // overwrites them with the new instances.
        eventSubscriber.value.sdkInfoProvider = deviceSignalProvider.value
        eventSubscriber.value.requestParamsProvider = testSuiteParamsExtractor
        eventSubscriber.value.advertisingIdState = settings.value

        // adSdk keeps only the reporter created on its first read.
        return sdkAdapter
    }
}
