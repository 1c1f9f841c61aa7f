/*
 * The facade the 3.68.1 code reaches the SDK's services through. It builds nothing itself: every
 * spelling the callers use points at the one component FairBidServiceLocator.instance holds.
 * serviceLocator, components and componentHolder are the locator (its lazy holders); instance,
 * analyticsRegistry, AnalyticsRegistry and dependencies are this facade (the built components).
 */
package com.fyber.fairbid.internal

/**
 * Every accessor below reads the locator through serviceLocator at call time, so nothing is cached
 * here. A read ending in .value resolves that lazy holder, so the first such call can build the
 * component. Several names lead to one component, and some names lead to components other than the
 * ones they suggest, so check the locator member before adding a new spelling.
 */
internal object FairBidInternal {
    /**
     * A getter rather than a stored field, so it returns whatever FairBidServiceLocator.instance
     * holds when called.
     */
    val serviceLocator: FairBidServiceLocator get() = FairBidServiceLocator.instance
    val components get() = serviceLocator
    val componentHolder get() = serviceLocator

    /**
     * These all return the object itself, so chained spellings such as
     * instance.analyticsRegistry.mediationManager() end up at the same accessors.
     */
    val instance get() = this
    val INSTANCE get() = this
    /**
     * Without these JvmNames, analyticsRegistry and AnalyticsRegistry would both compile to
     * getAnalyticsRegistry and clash with each other and with the function below.
     */
    @get:JvmName("analyticsRegistry")
    val analyticsRegistry get() = this
    @get:JvmName("analyticsRegistryAlias")
    val AnalyticsRegistry get() = this
    val dependencies get() = this
    fun getAnalyticsRegistry() = this

    /**
     * The privacy state is the locator's settings component.
     */
    fun privacyState() = serviceLocator.settings.value
    fun mediationManager() = serviceLocator.mediationManager.value
    fun mediationProvider() = mediationManager()
    fun getMediationProvider() = mediationManager()
    /**
     * Its four aliases below, including the analyticsProvider property, all return the locator's
     * adSdk component.
     */
    fun mediationEventReporter() = serviceLocator.adSdk.value
    fun analyticsReporter() = mediationEventReporter()
    fun getAnalyticsReporter() = mediationEventReporter()
    fun getAnalyticsProvider() = mediationEventReporter()
    /**
     * The JvmName keeps this getter from clashing with getAnalyticsProvider() above.
     */
    @get:JvmName("analyticsProvider")
    val analyticsProvider get() = mediationEventReporter()
    fun mediationConfig() = serviceLocator.mediationConfig.value
    fun getMediationConfig() = mediationConfig()
    fun getSdkConfiguration() = mediationConfig()
    fun adapterPool() = serviceLocator.adapterPool.value
    fun getAdapterPool() = adapterPool()
    fun displayManager() = serviceLocator.adLoader.value
    fun autoRequestController() = serviceLocator.fetchGateway.value
    fun bannerController() = serviceLocator.loadRequester.value
    fun getBannerController() = bannerController()
    fun listenerRegistry() = serviceLocator.baseListenerHandler.value
    fun getPlacementListeners() = listenerRegistry()
    fun getPlacementsHandler() = serviceLocator.placementsHandler.value
    fun getFetchResultFactory() = serviceLocator.fetchResultFactory.value
    /**
     * The same executor is also returned by getExecutor, getExecutorService, getScheduledExecutor
     * and backgroundExecutor.
     */
    fun executorService() = serviceLocator.executor.value
    fun getExecutor() = executorService()
    fun getExecutorService() = executorService()
    fun getScheduledExecutor() = executorService()
    /**
     * Returns the locator's eventBus component.
     */
    fun uiThreadExecutorService() = serviceLocator.eventBus.value
    fun handlerExecutor() = uiThreadExecutorService()
    /**
     * uiHandler, mainThreadExecutor and getOfferWallEventsExecutor all return the locator's
     * mainHandler.
     */
    fun uiHandler() = serviceLocator.mainHandler.value
    fun mainThreadExecutor() = uiHandler()
    fun backgroundExecutor() = executorService()
    fun clockHelper() = serviceLocator.clockHelper.value
    fun getClockHelper() = clockHelper()
    fun adapterStatusRepository() = serviceLocator.adStatusRepository.value
    fun getAdapterStatusRepository() = adapterStatusRepository()
    /**
     * Returns the adapter status repository, not a separate analyzer.
     */
    fun mediationAnalyzer() = adapterStatusRepository()
    fun getUserSessionTracker() = serviceLocator.userSessionTracker.value
    fun getUser() = serviceLocator.user.value
    fun getScreenUtils() = serviceLocator.screenUtils.value
    fun getProgrammaticInfoRetriever() = serviceLocator.queueManager.value
    fun getPrivacyHandler() = serviceLocator.privacyStore.value
    fun getOdtIdRequester() = serviceLocator.adRequestTracker.value
    fun getInstallIdProvider() = serviceLocator.httpClient.value
    fun getIdUtils() = serviceLocator.eventDispatcher.value
    fun getDataHolder() = serviceLocator.loadCoordinator.value
    val installMetricsManager get() = serviceLocator.installMetricsManager.value
    val crashReportHandler get() = serviceLocator.crashReporter.value
    val tcfConsentChecker get() = serviceLocator.featureFlags.value
    /**
     * These two return the holders themselves without .value, so reading them builds nothing.
     */
    val placementsHandlerLazy get() = serviceLocator.placementsHandler
    val placementIdProviderLazy get() = serviceLocator.fetchCacheKeyProvider
    /**
     * Renamed so that it does not clash with getContextReference() below.
     */
    @get:JvmName("contextReference")
    val contextReference get() = serviceLocator.contextReference.value
    fun getContextReference() = contextReference

    // The offer wall's spellings (Framework.instance).
    val applicationContext get() = contextReference
    val offerWallStartOptions get() = serviceLocator.offerWallOptions
    val offerWallListener get() = serviceLocator.offerWallListener
    val virtualCurrencyListener get() = serviceLocator.virtualCurrencyListener
    /**
     * This property returns offerWallManager, while the function analyticsReporter() returns
     * adSdk, so the two same-named members reach different components. The JvmName avoids a clash
     * with getAnalyticsReporter().
     */
    @get:JvmName("offerWallAnalyticsReporter")
    val analyticsReporter get() = serviceLocator.offerWallManager.value
    /**
     * Renamed to avoid a clash with getClockHelper(). It returns the same component as
     * clockHelper().
     */
    @get:JvmName("clockHelperValue")
    val clockHelper get() = clockHelper()
    /**
     * Returns the same adRequestTracker component as getOdtIdRequester().
     */
    val oneDtIdConfig get() = getOdtIdRequester()
    fun getOfferWallEventsExecutor() = uiHandler()
}

/**
 * Lets code that names the AnalyticsRegistry type resolve to this object.
 */
internal typealias AnalyticsRegistry = FairBidInternal
