/*
 * Base class for ad network adapters. It passes configuration and privacy signals to the network
 * during init, then runs the network start once, behind a shared result future and a start
 * timeout. Fetched ads are cached per ad type and instance id in FetchStateMachine objects held by
 * fetchStateMap. fetch creates or reuses a state machine under a lock and starts the network
 * request through requestFetch, which waits for the adapter start if needed. onFetchCompleted then
 * moves the machine to ready or failed and schedules fill-cache expiry or a no-fill cooldown. show
 * serves an ad from that cache, drops the machine as shown, notifies availability listeners and
 * attaches screenshot reporting for impressions and clicks; init must run before start, fetch and
 * show.
 */
package com.fyber.fairbid.mediation.abstr

import android.app.Activity
import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.annotation.UiThread
import androidx.annotation.VisibleForTesting
import com.fyber.FairBid
import com.fyber.fairbid.AdapterDisabledReason
import com.fyber.fairbid.AdapterErrorReason
import com.fyber.fairbid.AdapterStartState
import com.fyber.fairbid.AdapterStore
import com.fyber.fairbid.ConsentManager
import com.fyber.fairbid.EventStreams
import com.fyber.fairbid.FetchConstraints
import com.fyber.fairbid.FetchResponse
import com.fyber.fairbid.FetchState
import com.fyber.fairbid.FetchStateKey
import com.fyber.fairbid.FetchStateMachine
import com.fyber.fairbid.FetchStateMap
import com.fyber.fairbid.FillCacheExpirationListener
import com.fyber.fairbid.GdprConsentUtils
import com.fyber.fairbid.IdUtils
import com.fyber.fairbid.LazyShowCachedAd
import com.fyber.fairbid.NetworkModelResolver
import com.fyber.fairbid.OptionalBoolean
import com.fyber.fairbid.PlacementShow
import com.fyber.fairbid.ScreenshotTrigger
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.fairbid.FutureUtils
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.DeviceUtils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.configs.adtransparency.AdTransparencyConfiguration
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import java.util.ArrayList
import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Base Network Adapter Class
 *
 * responsibilities:
 * - holds ad network information
 * - start house-keeping logic
 * - standardises request logic
 */
abstract class NetworkAdapter(
    val context: Context,
    val activityProvider: ActivityProvider,
    val clockHelper: Utils.ClockHelper,
    val fetchResultFactory: FetchResult.Factory,
    val adImageReporter: IAdImageReporter,
    val screenUtils: ScreenUtils,
    val executorService: ScheduledExecutorService,
    val uiThreadExecutorService: ExecutorService,
    val locationProvider: LocationProvider,
    val genericUtils: Utils,
    val deviceUtils: DeviceUtils,
    private val fairBidListenerHandler: FairBidListenerHandler,
    val placementsHandler: IPlacementsHandler,
    private val onScreenAdTracker: OnScreenAdTracker,
    val user: IUser
) {

    /**
     * Monitor held by fetch around the lookup, creation and start of a state machine, so two
     * concurrent fetches for the same key share one machine and trigger a single startFetch.
     */
    private val lock = Any()
    /**
     * Holds the state machines keyed by FetchStateKey and the per-key no-fill counters; entries
     * leave the map when shown, when a no-fill cooldown elapses, or at once when a no fill has no
     * cooldown.
     */
    private val fetchStateMap = FetchStateMap(fetchResultFactory)
    /**
     * Shared start bookkeeping: destroyed is read as the initialized flag, loadStarted guards the
     * one-time start launch, resultFuture carries the start outcome, completionFuture is the
     * timeout-bounded view and lastEventTime holds the timeout in milliseconds.
     */
    private val startState = AdapterStartState(executorService)

    /**
     * Assigned by init; while null, isConfigEmpty reports true for every key.
     */
    var configuration: AdapterConfiguration? = null

    /**
     * Assigned by init and read by isAdTransparencyEnabledFor and every screenshot path, so those
     * throw UninitializedPropertyAccessException if reached before init.
     */
    lateinit var adTransparencyConfiguration: AdTransparencyConfiguration

    /**
     * Assigned by init; used to restore test mode there and to persist it in
     * setTestModePersistently.
     */
    lateinit var adapterStore: AdapterStore

    lateinit var idUtils: IdUtils

    @JvmField
    protected var isAdvertisingIdDisabled: Boolean = false

    /**
     * Keyed by instance id followed by the ad type name, e.g. "123" and BANNER give "123BANNER";
     * each list is one-shot, because fireInstanceUnavailable clears it when it notifies.
     */
    private val instanceAvailabilityListeners = ConcurrentHashMap<String, MutableList<InstanceAvailabilityListener>>()

    /**
     * Captured once at construction, so adapterStarted always returns this same future object.
     */
    private val adapterStartedFuture = startState.startedFuture()

    /**
     * Marketing name (ex: AdColony)
     */
    open val marketingName: String
        get() = network.marketingName

    /**
     * Canonical name (ex: AdColony)
     */
    open val canonicalName: String
        get() = network.canonicalName

    /**
     * Marketing version string
     */
    abstract val marketingVersion: String

    /**
     * Adapter network model
     */
    abstract val network: Network

    /**
     * Android manifest permissions list
     */
    abstract val permissions: List<String>

    /**
     * Activities list
     */
    abstract val activities: List<String>

    /**
     * Optional local drawable resource for network icon
     */
    @get:DrawableRes
    abstract val iconResource: Int

    /**
     * True if credential set has been set
     */
    abstract val areCredentialsAvailable: Boolean

    /**
     * Ad types that the adapter implementation supports, regardless of on board status
     */
    abstract val allAdTypeCapabilities: EnumSet<Constants.AdType>

    /**
     * Whether the network SDK is on board
     */
    abstract val isOnBoard: Boolean

    /**
     * Null if fully supported on current SDK
     */
    open val adapterDisabledReason: AdapterDisabledReason?
        get() = null

    open val interceptor: AbstractInterceptor?
        get() = null

    /**
     * Compared with getMarketingVersionSafely() in isIntegratedVersionBelowMinimum.
     */
    abstract val minimumSupportedVersion: String

    /**
     * Credential human readable info (ex: ["app id = 1234", "private token = XPTO", ...])
     */
    abstract val credentialsInfo: List<String>

    /**
     * Indicates if the adapter has testMode support
     */
    open val hasTestMode: Boolean
        get() = false

    /**
     * @return a Pair of (testModeText, testModeIsEnabled)
     */
    @get:UiThread
    open val testModeInfo: Pair<String, Boolean>?
        get() = null

    /**
     * The default NONE makes isAllowedToRequest return true for every request, so what is on
     * screen never blocks a fetch.
     */
    open val fetchConstraintsWhileShowing: FetchConstraintsWhileOnScreen
        get() = FetchConstraintsWhileOnScreen.NONE

    @get:StringRes
    open val instanceNameResource: Int
        get() = R.string.fb_ts_network_instance_default

    /**
     * Returns if the adapter should start during [init].
     */
    open fun shouldStartOnInit(): Boolean =
        placementsHandler.networkModelsByNetwork[canonicalName]?.takeIf {
            // takeIf turns an empty list into null, so a missing or empty model list gives null ==
            // true, which is false; otherwise one model with start-on-init enabled is enough.
            it.isNotEmpty()
        }?.any { networkModel ->
            networkModel.isStartOnInitEnabled()
        } == true

    /**
     * Returns whether or not the adapter's start processing is done:
     * this can be successful or fail, but the adapter start() logic is completed.
     *
     * The true result means a successful start.
     */
    val adapterStarted: SettableFuture<Boolean>
        get() = adapterStartedFuture

    /**
     * Initialise network adapter and move it to the STARTED stage
     *
     * calls [NetworkAdapter.earlyOnTheInit]
     * then [NetworkAdapter.onInit]
     * then [NetworkAdapter.start] (if [shouldStartOnInit])
     */
    @Throws(AdapterException::class)
    fun init(
        configuration: AdapterConfiguration,
        adTransparencyConfiguration: AdTransparencyConfiguration,
        adapterStore: AdapterStore,
        idUtils: IdUtils,
        isAdvertisingIdDisabled: Boolean,
        adapterStartTimeout: Long,
        gdprConsent: ConsentManager.GdprConsent,
        ccpaString: String?
    ) {
        // A repeated init is a no-op: nothing is reassigned, consent is not resent and start is
        // not retried.
        if (isInitialized()) {
            Logger.warn("$marketingName Adapter already initialized, skipping.")
            return
        }
        // The start timeout in milliseconds; start() bounds completionFuture with it and
        // reportSlowStart logs it.
        startState.lastEventTime = adapterStartTimeout
        this.adTransparencyConfiguration = adTransparencyConfiguration
        this.configuration = configuration
        this.adapterStore = adapterStore
        this.idUtils = idUtils
        this.isAdvertisingIdDisabled = isAdvertisingIdDisabled
        // Runs after all fields are assigned and before the version check, so a subclass can
        // already read configuration and adapterStore here.
        earlyOnTheInit() // immediately after Config set to the adapter
        try {
            // When shouldWaitForInitCompletion is true, getMarketingVersionSafely returns "?"
            // until resultFuture is done, so the check moves to the verifier below. Otherwise only
            // a TRUE result throws here; UNDEFINED lets init continue.
            if (!shouldWaitForInitCompletion() && isIntegratedVersionBelowMinimum().value == true) {
                throw AdapterException(AdapterErrorReason.INTEGRATED_VERSION_BELOW_MINIMUM)
            }

            // Skips setGdprConsent when the adapter reads the TC string from preferences itself
            // and consent did not come from the publisher; publisher-sourced consent always
            // reaches setGdprConsent.
            if (consumeTcStringFromPrefs() && gdprConsent.source != ConsentManager.Source.Publisher) {
                Logger.debug("$marketingName is consuming GDPR directly from the shared preferences")
            } else {
                // Converted to the integer scale that setGdprConsent expects: 1, 0 or -1, as the
                // log below spells out.
                val value = GdprConsentUtils.toConsentValue(gdprConsent.consent)

                Logger.debug(
                    "Stored GDPR Consent Value = ${
                        when (value) {
                            0 -> "0 (did not consent)"
                            1 -> "1 (did consent)"
                            else -> "-1 (unknown)"
                        }
                    } - For adapter = $canonicalName - Marketing name: $marketingName"
                )
                setGdprConsent(value)
            }

            // A null string calls neither setCcpaString nor cpraOptOut, so the network keeps
            // whatever it had.
            ccpaString?.let {
                setCcpaString(it)

                // Only these two exact strings call cpraOptOut. Any other non-null string is still
                // passed to setCcpaString but leaves the opt-out state untouched.
                when (it) {
                    "1YYN" -> cpraOptOut(true)
                    "1YNN" -> cpraOptOut(false)
                    else -> {}
                }
            } ?: run {
                Logger.debug("NetworkAdapter - The ccpaString was null, not processing it during the adapter init")
            }

            // Privacy signals are applied first, so the network already has consent and CCPA
            // values when its init logic runs. An AdapterException thrown here ends in the catch
            // block below.
            onInit()

            // The verifier passes the start result through only when the version check gives
            // FALSE; TRUE and UNDEFINED both replace it with an INTEGRATED_VERSION_BELOW_MINIMUM
            // exception.
            if (shouldWaitForInitCompletion()) {
                // the start result only counts when the integrated version is not below the minimum
                startState.resultFuture.setVerifier { started ->
                    if (isIntegratedVersionBelowMinimum() == OptionalBoolean.FALSE) {
                        started
                    } else {
                        throw AdapterException(AdapterErrorReason.INTEGRATED_VERSION_BELOW_MINIMUM)
                    }
                }
            }
        } catch (e: Exception) {
            // in case of exceptions make sure we unlock the resultFuture
            Logger.error(e.message)
            // On failure destroyed stays false, so isInitialized is false. loadStarted is set, so
            // a later start() skips launching and returns this failed resultFuture. The exception
            // is then rethrown to the caller.
            startState.destroyed.set(false)
            startState.loadStarted.set(true)
            startState.resultFuture.setException(e)
            throw e
        }

        Logger.debug("$marketingName Adapter has been initialized.")

        // From here on isInitialized() is true, which start() requires before it launches
        // startAdapter.
        startState.destroyed.set(true)

        // Test mode saved in an earlier session is applied again after init and before any start.
        if (adapterStore.isTestModeEnabled()) {
            Logger.debug("Adapter [%s] - test mode has been set as enabled on a previous session, enabling it now.$canonicalName - Marketing name: $marketingName")
            setTestMode(true)
        }

        // Must follow the flag set above; a start before it would complete resultFuture with false
        // for good.
        if (shouldStartOnInit()) {
            Logger.debug("$marketingName Adapter is being started during initialization.")
            start()
        }
    }

    /**
     * Called first when Init stage starts.
     * This operation happens immediately after the [NetworkAdapter] configurations are set to the adapter.
     */
    open fun earlyOnTheInit() {}

    @Throws(AdapterException::class)
    abstract fun onInit()

    /**
     * Set GDPR status
     *
     * @param gdprConsent consent value: 1 did consent, 0 did not consent, -1 unknown
     */
    abstract fun setGdprConsent(gdprConsent: Int)

    /**
     * Set the CCPA string
     *
     * @param ccpaString [String]
     */
    open fun setCcpaString(ccpaString: String) {
        // The default only logs; subclasses override it to forward the value to their network.
        Logger.debug("Stored CCPA String = $ccpaString - For adapter = $canonicalName")
    }

    /**
     * Clear the CCPA string
     */
    open fun clearCcpaString() {
        Logger.debug("Clearing CCPA String for adapter = $canonicalName")
    }

    /**
     * Set the CPRA Opt Out
     *
     * @param optedOut whether the user opted out
     */
    open fun cpraOptOut(optedOut: Boolean) {
        Logger.debug("Setting CPRA OPT OUT value `$optedOut` for adapter = $canonicalName")
    }

    /**
     * Helper function to check if any adapter activity is missing from the Android manifest
     *
     * @param context application context
     * @return true if there are no issues.
     */
    fun checkActivities(context: Context?): Boolean {
        // Returns false at the first activity missing from the package and logs only that one; an
        // empty activities list gives true.
        for (activityName in activities) {
            if (!Utils.activityExistsInPackage(context, activityName)) {
                Logger.warn("Activity $activityName is missing from your manifest and is required for $marketingName")
                return false
            }
        }
        return true
    }

    /**
     * Needs init to have run, since adTransparencyConfiguration is lateinit.
     */
    fun isAdTransparencyEnabledFor(adType: Constants.AdType): Boolean =
        adTransparencyConfiguration.metadata.forNetworkAndFormat(network, adType)

    /***
     * Performs network ad fetch logic
     *
     * @param fetchOptions options of the instance to fetch
     * @return fetch result future
     */
    abstract fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult>

    /**
     * Used to show the cached ad for [networkInstanceId]
     */
    fun show(
        adType: Constants.AdType,
        networkInstanceId: String,
        placementShow: PlacementShow,
    ): AdDisplay {
        Logger.debug("NetworkAdapter - show  \"$adType\" network instance id \"$networkInstanceId\"")
        // Dirty ads are still shown here, though getStateMachine treats a dirty machine as stale
        // for a new fetch.
        val cachedAd = getCachedAd(adType, networkInstanceId, listOf(FetchState.ready, FetchState.dirty))
        if (cachedAd != null) {
            if (cachedAd.isAvailable()) {
                Logger.debug("NetworkAdapter - show: ad is ready to be displayed")
                // For lazy ads the show bookkeeping waits until the network creates the real
                // AdDisplay and calls onActualShowPerformed. For other ads it runs right after
                // show() returns; either way, the machine is removed and listeners notified.
                val adDisplay = if (cachedAd is LazyShowCachedAd) {
                    // listeners are attached once the ad display is actually created
                    cachedAd.onActualShowPerformed = { newlyCreatedAdDisplay: AdDisplay ->
                        markAsShownAndDispatchUnavailability(adType, networkInstanceId)
                        attachAdDisplayListeners(adType, newlyCreatedAdDisplay, placementShow)
                    }
                    cachedAd.show()
                } else {
                    cachedAd.show().also {
                        markAsShownAndDispatchUnavailability(adType, networkInstanceId)
                        attachAdDisplayListeners(adType, it, placementShow)
                    }
                }
                return adDisplay
            }
            // An ad that is cached but no longer available is still removed and reported as
            // unavailable, then the code falls through to the NOT_READY result.
            markAsShownAndDispatchUnavailability(adType, networkInstanceId)
            Logger.debug("NetworkAdapter - show: ad is not valid anymore")
        }
        // Reached when no machine is in ready or dirty, or the ad was unavailable; the caller gets
        // an empty AdDisplay whose stream already carries NOT_READY.
        return AdDisplay.newBuilder().build().apply {
            displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }
    }

    @VisibleForTesting
    fun attachAdDisplayListeners(
        adType: Constants.AdType,
        adDisplay: AdDisplay,
        placementShow: PlacementShow,
    ) {
        // Fullscreen displays also track the adapter's activities; each event on the display
        // stream attaches impression and click listeners. Banners go to onBannerDisplayResult,
        // which checks the result first.
        if (adType.isFullScreenAd()) {
            adDisplay.listenForActivities(activities, activityProvider)
            EventStreams.subscribe(adDisplay.displayEventStream, executorService) {
                attachFullscreenListeners(adDisplay, adType, placementShow)
            }
        } else {
            EventStreams.subscribe(adDisplay.displayEventStream, executorService) { displayResult: DisplayResult ->
                onBannerDisplayResult(adDisplay, placementShow, displayResult)
            }
        }
    }

    /**
     * Used to mark the cached ad for [networkInstanceId] as shown and propagate that to the [instanceAvailabilityListeners]
     */
    @VisibleForTesting
    fun markAsShownAndDispatchUnavailability(adType: Constants.AdType, networkInstanceId: String) {
        // Removing the machine means the next fetch for this key starts from a fresh machine in
        // init. The shown transition applies to the removed instance, and listeners are notified
        // even when no machine was cached.
        val stateMachineCacheKey = FetchStateKey(adType, networkInstanceId)
        fetchStateMap.stateMachines.remove(stateMachineCacheKey)?.apply {
            transitionTo(FetchState.shown)
        }
        fireInstanceUnavailable(adType, networkInstanceId)
    }

    /**
     * Takes a screenshot of the foreground activity that's presented after a click on a fullscreen ad and reports it
     *
     * @param adType the ad format of the clicked ad
     * @param activity the foreground activity to take the screenshot of
     */
    open fun fullscreenAdClickedAction(adType: Constants.AdType, placementShow: PlacementShow, activity: Activity?) {
        // A null foreground activity is possible because the click subscription passes
        // activityProvider.foregroundActivity as it is at click time.
        if (activity == null) {
            Logger.warn("NetworkAdapter [Snoopy] - unable to take a pic, the activity is null")
            return
        }

        // TestSuite requests never produce screenshots, on either the click or the impression
        // path.
        if (placementShow.placementRequestResult.placementRequest.isTestSuiteRequest) {
            Logger.warn("NetworkAdapter [Snoopy] - unable to take a pic, the request was from the TestSuite")
            return
        }

        val adTransparencyScreenshots = adTransparencyConfiguration.screenshots
        val currentNetworkConfig = adTransparencyScreenshots.forNetworkAndFormat(network, adType)
        // Per-network, per-format switch; when clicks are disabled no capture is scheduled.
        if (!currentNetworkConfig.clickEnabled) {
            return
        }
        // The delay and quality come from the global screenshot settings, while the scale and
        // click limit come from this network's and format's entry.
        adImageReporter.fireFullscreenAdScreenshotCaptureWithDelay(
            activity,
            this,
            adType,
            adTransparencyScreenshots.clickDelay,
            adTransparencyScreenshots.quality,
            adTransparencyScreenshots.forNetworkAndFormat(network, adType).captureScale,
            ScreenshotTrigger.CLICK,
            placementShow,
            currentNetworkConfig.clickLimit,
        )
    }

    fun isReady(adType: Constants.AdType, networkInstanceId: String): Boolean {
        // Always false before init, whatever the state map holds.
        if (!isInitialized()) {
            return false
        }

        val cachedAd = getCachedAd(adType, networkInstanceId, listOf(FetchState.ready, FetchState.dirty))
        return cachedAd != null && cachedAd.isAvailable()
    }

    /**
     * Like isReady, but on an available ad it returns the transformer's value for the machine;
     * null means not initialized, no ready or dirty machine, or the ad is unavailable.
     */
    fun <T> isReadyWithExtraInfo(
        adType: Constants.AdType,
        networkInstanceId: String,
        transformer: (FetchStateMachine) -> T
    ): T? {
        if (!isInitialized()) {
            return null
        }

        val stateMachine = findStateMachine(adType, networkInstanceId, listOf(FetchState.ready, FetchState.dirty))
            ?: return null
        // Reads cachedAd under the machine's monitor, the same monitor onFetchCompleted holds
        // while setting it, so a ready state is never read without its ad.
        val cachedAd = synchronized(stateMachine) { stateMachine.cachedAd }
        return if (cachedAd.isAvailable()) transformer(stateMachine) else null
    }

    /**
     * Called by fetch while holding lock, so the check-then-replace on the map is not interleaved
     * with another fetch.
     */
    open fun getStateMachine(
        fetchStateMap: FetchStateMap,
        fetchOptions: FetchOptions,
        fetchStartTime: Long
    ): FetchStateMachine {

        val cacheKey = FetchStateKey(fetchOptions.adType, fetchOptions.networkInstanceId)

        // Reuse needs every condition below: same options, state not dirty, not expired, not timed
        // out relative to fetchStartTime, and for banners the same size and adaptive flag. Failing
        // any one creates a new machine.
        val cachedStateMachine = fetchStateMap.stateMachines[cacheKey]

        // reuse the cached state machine unless it is stale
        if (cachedStateMachine != null &&
            !FetchStateMap.hasDifferentOptions(cachedStateMachine, fetchOptions) &&
            synchronized(cachedStateMachine) { cachedStateMachine.state } != FetchState.dirty &&
            !FetchStateMap.isExpired(cachedStateMachine) &&
            !(fetchOptions.adType == Constants.AdType.BANNER &&
                fetchOptions.internalBannerOptions.bannerSize != cachedStateMachine.fetchOptions.internalBannerOptions.bannerSize) &&
            !FetchStateMap.hasTimedOut(cachedStateMachine, fetchStartTime) &&
            !(fetchOptions.adType == Constants.AdType.BANNER &&
                fetchOptions.internalBannerOptions.isAdaptive != cachedStateMachine.fetchOptions.internalBannerOptions.isAdaptive)
        ) {
            return cachedStateMachine
        }

        // PMN loads get -1. Other loads read instance_no_response_cache from the resolved instance
        // config, and get 120 when the key is missing or the instance can't be resolved.
        val noResponseCache = if (fetchOptions.isPmnLoad) {
            -1
        } else {
            NetworkModelResolver.resolve(fetchOptions)?.let { instanceConfig ->
                instanceConfig.instanceConfig.get("instance_no_response_cache", 120)
            } ?: 120
        }

        val stateMachine = FetchStateMachine(
            fetchOptions,
            fetchStateMap.fetchResultFactory,
            fetchStartTime,
            noResponseCache
        )
        // put replaces any stale machine for this key; the replaced machine is not transitioned,
        // so its fetchFuture stays as it was.
        fetchStateMap.stateMachines.put(cacheKey, stateMachine)

        return stateMachine
    }

    @VisibleForTesting
    fun startFetch(stateMachine: FetchStateMachine, fetchOptions: FetchOptions) {
        val adType = fetchOptions.adType

        Logger.debug("NetworkAdapter - fetch - $adType - Network: ${fetchOptions.networkName} - Instance Id ${fetchOptions.networkInstanceId}")

        // Moves the machine out of init before the request goes out, so later fetch calls see a
        // non-init state and don't start a second request.
        stateMachine.transitionTo(FetchState.fetching)
        // The completion handler runs on executorService, not on the thread that completes the
        // network future.
        requestFetch(fetchOptions).addListener(
            SettableFuture.Listener<DisplayableFetchResult> { result, exception ->
                onFetchCompleted(
                    fetchOptions,
                    adType,
                    stateMachine,
                    result,
                    exception,
                )
            },
            executorService,
        )
    }

    /**
     * Null when no machine exists for the key or its state is not among wantedStates; the ad is
     * read under the machine's monitor.
     */
    open fun getCachedAd(
        adType: Constants.AdType,
        networkInstanceId: String,
        wantedStates: Collection<FetchState>
    ): CachedAd? = findStateMachine(adType, networkInstanceId, wantedStates)?.let { stateMachine ->
        synchronized(stateMachine) {
            stateMachine.cachedAd
        }
    }

    /**
     * Fetch network info by given [fetchOptions] if no ad is cached or being fetched.
     *
     * @return [FetchResponse] that is communicating with the publisher for this request
     */
    fun fetch(fetchOptions: FetchOptions): FetchResponse {
        // Taken once and used both as the FetchResponse start time and to judge whether a cached
        // machine has timed out.
        val fetchStartMillis = clockHelper.currentTimeMillis

        // A finished but unsuccessful start short-circuits every fetch with adapterNotStarted,
        // without touching the state map.
        if (hasAdapterFailedToStart()) {
            Logger.error("Adapter $marketingName has failed to start and will not be requested for instance ID: ${fetchOptions.networkInstanceId}")

            return FetchResponse(fetchStartMillis).apply {
                resultFuture.set(
                    fetchResultFactory.adapterNotStarted
                )
            }
        }
        // On-screen constraints fail the request with SKIPPED_TMN_CONSTRAINTS before any state
        // machine is created.
        if (!isAllowedToRequest(fetchOptions)) {
            Logger.debug("NetworkAdapter - $marketingName can't request ad because it's currently showing and this network does not support requesting while showing")

            return FetchResponse(fetchStartMillis).apply {
                resultFuture.set(
                    fetchResultFactory.getFailedFetchResult(FetchFailure.SKIPPED_TMN_CONSTRAINTS)
                )
            }
        }

        synchronized(lock) {
            // get the state machine for given fetchOptions,
            // or create a new a state machine if the one in the map is stale
            val stateMachine = getStateMachine(
                fetchStateMap, fetchOptions, fetchStartMillis
            )

            // Only a machine still in init is fetched; machines already fetching, ready or failed
            // just hand out their existing fetchFuture.
            val shouldFetch = stateMachine.currentState() == FetchState.init

            // Computed before startFetch, so a newly created machine reports false even though
            // startFetch moves it out of init right after.
            val isRequestCached = isRequestCached(stateMachine)

            if (shouldFetch) {
                startFetch(stateMachine, fetchOptions)
            }

            // Every caller for the same machine receives the same fetchFuture, so one network
            // result answers all of them.
            return FetchResponse(fetchStartMillis, isRequestCached, stateMachine.fetchFuture)
        }
    }

    /**
     * True for any state other than init, meaning the caller is joining an earlier or running
     * request.
     */
    open fun isRequestCached(fetchStateMachine: FetchStateMachine): Boolean =
        synchronized(fetchStateMachine) { fetchStateMachine.state } != FetchState.init

    /**
     * Always returns a new future. When the adapter has started, the network result is forwarded
     * into it at once; otherwise the fetch waits for start() to finish.
     */
    protected fun requestFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val fetchResultFuture = SettableFuture.create<DisplayableFetchResult>()
        if (isAdapterStarted()) {
            // Adapter has already started so call fetch and attach to the future
            FutureUtils.forward(
                performNetworkFetch(fetchOptions),
                fetchResultFuture,
                executorService
            )
        } else {
            // Adapter has not started, call start to start the adapter lifecycle and wait if it's not
            start().addListener(
                SettableFuture.Listener<Boolean> { adapterStarted, _ ->
                    if (adapterStarted == true) {
                        // A start result of false, or one that completed with an exception and so
                        // delivers no true value, fails the fetch with ADAPTER_NOT_STARTED.
                        FutureUtils.forward(
                            performNetworkFetch(fetchOptions),
                            fetchResultFuture,
                            executorService
                        )
                    } else {
                        fetchResultFuture.set(
                            DisplayableFetchResult(FetchFailure.ADAPTER_NOT_STARTED)
                        )
                    }
                },
                executorService,
            )
        }

        return fetchResultFuture
    }

    /**
     * Example: with FULLSCREEN a banner fetch returns true without asking the tracker, while a
     * fullscreen fetch asks FetchConstraints. BANNER mirrors this for banners, IGNORE asks for
     * every type and NONE never asks.
     */
    @VisibleForTesting
    fun isAllowedToRequest(fetchOptions: FetchOptions): Boolean {
        val constraintsOnShow = fetchConstraintsWhileShowing
        val onScreenAdTracker = this.onScreenAdTracker
        val marketingName = this.marketingName
        val canonicalName = this.canonicalName
        val instanceId = fetchOptions.networkInstanceId
        val adType = fetchOptions.adType

        return when (constraintsOnShow) {
            FetchConstraintsWhileOnScreen.FULLSCREEN -> {
                if (adType.isFullScreenAd()) {
                    FetchConstraints.canRequestWhileOnScreen(
                        onScreenAdTracker,
                        instanceId,
                        adType,
                        canonicalName,
                        marketingName
                    )
                } else {
                    true
                }
            }
            FetchConstraintsWhileOnScreen.BANNER -> {
                if (adType == Constants.AdType.BANNER) {
                    FetchConstraints.canRequestWhileOnScreen(
                        onScreenAdTracker,
                        instanceId,
                        adType,
                        canonicalName,
                        marketingName
                    )
                } else {
                    true
                }
            }
            FetchConstraintsWhileOnScreen.IGNORE -> FetchConstraints.canRequestWhileOnScreen(
                onScreenAdTracker,
                instanceId,
                adType,
                canonicalName,
                marketingName
            )
            FetchConstraintsWhileOnScreen.NONE -> true
        }
    }

    @UiThread
    abstract fun onStart()

    /**
     * If resultFuture is already done it is observed directly, so no timeout warning follows.
     * Otherwise the timeout-bounded completionFuture is observed, and a timeout leads to the
     * slow-start report.
     */
    private fun observeStartResult() {
        val startFutureToObserve: SettableFuture<Boolean> =
            if (startState.resultFuture.isDone) startState.resultFuture else startState.completionFuture

        startFutureToObserve.addListener(
            SettableFuture.Listener<Boolean> { _, startException ->
                reportSlowStart(startException)
            },
            executorService,
        )
    }

    @VisibleForTesting
    open fun isMRECSupported(): Boolean = false

    /**
     * Same selection as observeStartResult: the settled result when the start is done, otherwise
     * the future bounded by the start timeout.
     */
    fun getTimeoutConstrainedAdapterStartedFuture(): SettableFuture<Boolean> =
        if (startState.resultFuture.isDone) {
            startState.resultFuture
        } else startState.completionFuture

    /**
     * @param fetchOptions The options of the ad to be fetched.
     * @return Whether the adapter is able to call fetch with this [fetchOptions] or not.
     * Considers the ad types the adapter supports and, for MREC banners, whether MREC is supported.
     */
    fun isFetchSupported(fetchOptions: FetchOptions): Boolean =
        if (fetchOptions.adType in allAdTypeCapabilities) {
            // MREC banners need isMRECSupported() as well, which defaults to false; a null
            // internalBannerOptions counts as not MREC.
            if (fetchOptions.adType == Constants.AdType.BANNER &&
                fetchOptions.internalBannerOptions?.bannerSize == BannerSize.MREC
            ) {
                isMRECSupported()
            } else {
                true
            }
        } else {
            false
        }

    /**
     * Reads the destroyed flag, which init sets to true on success and to false on failure.
     */
    fun isInitialized(): Boolean = startState.destroyed.get()

    /**
     * When true, startAdapter leaves resultFuture open and the subclass must complete it after its
     * asynchronous start.
     */
    open fun isAdapterStartAsync(): Boolean = false

    @Deprecated("Why is this deprecated after all?")
    open fun shouldWaitForInitCompletion(): Boolean = false

    /**
     * Decides in init whether setGdprConsent is skipped for consent that did not come from the
     * publisher.
     */
    open fun consumeTcStringFromPrefs(): Boolean =
        network.consumeIabTcString

    /**
     * Returns "?" when the SDK is not on board, or when the adapter waits for init completion and
     * the start is not done yet.
     */
    fun getMarketingVersionSafely(): String =
        if (isOnBoard && (!shouldWaitForInitCompletion() || startState.resultFuture.isDone)) {
            marketingVersion
        } else {
            "?"
        }

    /**
     * The outcome is chosen by the ordinal of the comparison result: 0 gives FALSE, 1 TRUE, 2
     * UNDEFINED. Reordering that enum changes this mapping.
     */
    open fun isIntegratedVersionBelowMinimum(): OptionalBoolean =
        when (Utils.isSemVersionEqualOrGreaterThan(getMarketingVersionSafely(), minimumSupportedVersion).ordinal) {
            0 -> OptionalBoolean.FALSE
            1 -> OptionalBoolean.TRUE
            2 -> OptionalBoolean.UNDEFINED
            else -> throw NoWhenBranchMatchedException()
        }

    /**
     * This starts the adapter process for the network SDK (init, load settings, etc)
     */
    fun start(): SettableFuture<Boolean> {
        // compareAndSet lets only the first call prepare and launch the start; every later call
        // falls to false and just returns resultFuture.
        val shouldLaunchStartTask = if (startState.loadStarted.compareAndSet(false, true)) {
            FutureUtils.withTimeout(
                startState.completionFuture,
                startState.executor,
                startState.lastEventTime,
                TimeUnit.MILLISECONDS
            )
            // Before init the start fails with false. Since loadStarted is already set, any later
            // start(), including the one from init, returns this same false result.
            if (!startState.destroyed.get()) {
                // an adapter that is not initialized can't start
                startState.resultFuture.set(false)
                false
            } else {
                true
            }
        } else {
            false
        }
        if (shouldLaunchStartTask) {
            // Observation is attached before the start task is queued, so a timeout on
            // completionFuture is always reported.
            observeStartResult()
            // onStart runs on executorService, not on the calling thread.
            executorService.execute {
                startAdapter()
            }
        }
        // Every caller gets the same future, whether or not this call launched the start.
        return startState.resultFuture
    }

    /**
     * Before resultFuture is done both this and isAdapterStarted are false; afterwards exactly one
     * of them is true.
     */
    @VisibleForTesting
    fun hasAdapterFailedToStart(): Boolean =
        startState.resultFuture.isDone && !FutureUtils.getSafely(startState.resultFuture, false)

    @VisibleForTesting
    fun isAdapterStarted(): Boolean =
        startState.resultFuture.isDone && FutureUtils.getSafely(startState.resultFuture, false)

    /**
     * Runs the network start and, for synchronous starts, reports the adapter as started
     */
    private fun startAdapter() {
        // For a synchronous start, resultFuture is set to true only after onStart returns; an
        // exception from onStart leaves it unset.
        onStart()
        if (!isAdapterStartAsync()) {
            startState.resultFuture.set(true)
        }
    }

    private fun reportSlowStart(startException: Throwable?) {
        // Only a timeout is reported to the listener handler; a normal completion or any other
        // exception is ignored.
        if (FutureUtils.isTimeoutException(startException)) {
            val lastEventTime = startState.lastEventTime
            Logger.warn("Adapter $marketingName has not started yet after: $lastEventTime ms")
            fairBidListenerHandler.onAdapterTakingTooLongToStart(this, lastEventTime)
        }
    }

    // region update SDK <-> Adapter status
    open fun onGdprChange(consentGiven: Boolean) {
        // Consent changes are dropped before FairBid has started or this adapter is initialized;
        // init sends the initial values then.
        if (FairBid.hasStarted() && isInitialized()) {
            val consent = GdprConsentUtils.toConsentValue(consentGiven)

            Logger.debug(
                "Stored GDPR Consent Value = ${
                    when (consent) {
                        0 -> "0 (did not consent)"
                        1 -> "1 (did consent)"
                        else -> "-1 (unknown)"
                    }
                } - For adapter = $canonicalName - Marketing name: $marketingName"
            )
            setGdprConsent(consent)
        }
    }

    /**
     * Same gate as onGdprChange; a change made before init is not replayed here.
     */
    fun onCcpaChange(ccpaString: String) {
        if (FairBid.hasStarted() && isInitialized()) {
            setCcpaString(ccpaString)
        }
    }

    fun onCcpaClear() {
        if (FairBid.hasStarted() && isInitialized()) {
            clearCcpaString()
        }
    }

    fun onCpraOptOut(optedOut: Boolean) {
        if (FairBid.hasStarted() && isInitialized()) {
            Logger.debug("Setting the CPRA consent to $optedOut for adapter = $canonicalName")
            cpraOptOut(optedOut)
        }
    }

    /**
     * Persists the state testModeInfo reports after setTestMode, not the requested value; when
     * testModeInfo is null nothing is saved.
     */
    fun setTestModePersistently(on: Boolean) {
        setTestMode(on)
        testModeInfo?.let { testModeInfo ->
            val (_, testModeIsCurrentlyEnabled) = testModeInfo
            adapterStore.setTestModeEnabled(testModeIsCurrentlyEnabled)
        }
    }

    open fun setTestMode(enabled: Boolean) {
        // no-op as default
    }

    /**
     * Muting waits until resultFuture completes, either way, so muteAdsOnStart also runs after a
     * failed start.
     */
    fun muteAds(muteAds: Boolean) {
        startState.resultFuture
            .addListener(
                SettableFuture.Listener<Boolean> { _, _ ->
                    muteAdsOnStart(muteAds)
                },
                executorService,
            )
    }

    abstract fun muteAdsOnStart(muteAds: Boolean)

    /**
     * True when there is no configuration yet, the key is missing or its value is empty.
     */
    fun isConfigEmpty(keyName: String): Boolean =
        configuration?.getValue(keyName).isNullOrEmpty()

    private fun attachFullscreenListeners(
        adDisplay: AdDisplay,
        adType: Constants.AdType,
        placementShow: PlacementShow,
    ) {
        // An impression screenshot is considered only when the display future yields true.
        adDisplay.adDisplayedListener.addListener(
            SettableFuture.Listener<Boolean> { displayed, _ ->
                fireFullscreenImpressionScreenshot(adType, placementShow, displayed)
            },
            executorService,
        )

        // Each click asks for the foreground activity at that moment; a null result makes
        // fullscreenAdClickedAction return without a capture.
        EventStreams.subscribe(adDisplay.clickEventStream, executorService) {
            fullscreenAdClickedAction(adType, placementShow, activityProvider.foregroundActivity)
        }
    }

    private fun fireFullscreenImpressionScreenshot(
        adType: Constants.AdType,
        placementShow: PlacementShow,
        displayed: Boolean?,
    ) {
        if (displayed == true) {
            // Should we take a screenshot of the impression?
            val currentScreenshotConfig = adTransparencyConfiguration.screenshots
            val currentNetworkConfig = currentScreenshotConfig.forNetworkAndFormat(network, adType)

            // Disabled impressions or a TestSuite request skip the capture.
            if (!currentNetworkConfig.impressionEnabled ||
                placementShow.placementRequestResult.placementRequest.isTestSuiteRequest
            ) {
                return
            }

            // Unlike the click path, this passes the activityProvider instead of a concrete
            // activity, along with the impression delay and limit.
            adImageReporter.fireFullscreenAdScreenshotCaptureWithDelay(
                activityProvider,
                this,
                adType,
                currentScreenshotConfig.impressionDelay,
                currentScreenshotConfig.quality,
                currentScreenshotConfig.forNetworkAndFormat(network, adType).captureScale,
                ScreenshotTrigger.IMPRESSION,
                placementShow,
                currentNetworkConfig.impressionLimit,
            )
        }
    }

    private fun fireBannerImpressionScreenshot(
        placementShow: PlacementShow,
        bannerWrapper: BannerWrapper,
        displayed: Boolean?,
    ) {
        if (displayed == true) {
            val currentAdType = Constants.AdType.BANNER

            // Should we take a screenshot of the impression?
            val currentScreenshotConfig = adTransparencyConfiguration.screenshots
            val currentNetworkConfig = currentScreenshotConfig.forNetworkAndFormat(network, currentAdType)

            if (!currentNetworkConfig.impressionEnabled ||
                placementShow.placementRequestResult.placementRequest.isTestSuiteRequest
            ) {
                return
            }

            // The banner's real view is captured rather than an activity.
            adImageReporter.fireBannerAdScreenshotCaptureWithDelay(
                this,
                bannerWrapper.realBannerView,
                currentScreenshotConfig.impressionDelay,
                currentScreenshotConfig.quality,
                currentScreenshotConfig.forNetworkAndFormat(network, currentAdType).captureScale,
                ScreenshotTrigger.IMPRESSION,
                placementShow,
                currentNetworkConfig.impressionLimit,
            )
        }
    }

    private fun onBannerClicked(
        placementShow: PlacementShow,
        bannerWrapper: BannerWrapper,
    ) {
        Logger.debug("NetworkAdapter [Snoopy] - the banner was clicked")

        val currentAdType = Constants.AdType.BANNER

        val currentScreenshotConfig = adTransparencyConfiguration.screenshots
        val currentNetworkConfig = currentScreenshotConfig.forNetworkAndFormat(network, currentAdType)

        // Disabled clicks or a TestSuite request skip the capture.
        if (!currentNetworkConfig.clickEnabled ||
            placementShow.placementRequestResult.placementRequest.isTestSuiteRequest
        ) {
            return
        }

        adImageReporter.fireBannerAdScreenshotCaptureWithDelay(
            this,
            bannerWrapper.realBannerView,
            currentScreenshotConfig.clickDelay,
            currentScreenshotConfig.quality,
            currentScreenshotConfig.forNetworkAndFormat(network, currentAdType).captureScale,
            ScreenshotTrigger.CLICK,
            placementShow,
            currentNetworkConfig.clickLimit,
        )
    }

    private fun onBannerDisplayResult(
        adDisplay: AdDisplay,
        placementShow: PlacementShow,
        displayResult: DisplayResult,
    ) {
        // Failed displays, displays from a banner destroy and displays without a wrapper all stop
        // before any listener is attached.
        if (!displayResult.isSuccess) {
            Logger.debug("NetworkAdapter [Snoopy] - the banner display result is not successful, giving up")
            return
        }

        if (displayResult.wasBannerDestroyed) {
            Logger.debug("NetworkAdapter [Snoopy] - the banner display result is from a banner destroy, giving up")
            return
        }

        val bannerWrapper = displayResult.bannerWrapper
        if (bannerWrapper == null) {
            Logger.debug("NetworkAdapter [Snoopy] - the banner wrapper was null, giving up")
            return
        }

        // Each successful display event adds another click subscription and impression listener
        // for this wrapper.
        EventStreams.subscribe(adDisplay.clickEventStream, executorService) {
            onBannerClicked(placementShow, bannerWrapper)
        }

        adDisplay.adDisplayedListener.addListener(
            SettableFuture.Listener<Boolean> { displayed, _ ->
                fireBannerImpressionScreenshot(
                    placementShow,
                    bannerWrapper,
                    displayed,
                )
            },
            executorService,
        )
    }

    private fun onFetchCompleted(
        fetchOptions: FetchOptions,
        adType: Constants.AdType,
        stateMachineForThisRequest: FetchStateMachine,
        result: DisplayableFetchResult?,
        exception: Throwable?
    ) {
        val cacheKey = FetchStateKey(fetchOptions.adType, fetchOptions.networkInstanceId)
        // A null result always takes the no-fill path, even when there is no exception.
        if (result != null && result.isSuccess) {

            Logger.debug("Network: $canonicalName - Marketing name: $marketingName returned a fill for $adType")

            val cachedAd = result.cachedAd

            val noFillCounter = fetchStateMap.noFillCounters[cacheKey]

            // A fill resets the counter to 0 without removing it, so handleNoFill's next no fill
            // increments it to 1 rather than starting at 0.
            if (noFillCounter != null && noFillCounter.getAndSet(0) > 0) {
                Logger.debug("NetworkAdapter - resetting the no fills counter for [$marketingName $adType instance ${fetchOptions.networkInstanceId}]")
            }

            // The transition and the ad assignment happen under the machine's monitor, so readers
            // never see ready without an ad. If the transition is refused, the ad is not stored
            // and fetchFuture is not set here.
            val becameReady = synchronized(stateMachineForThisRequest) {
                stateMachineForThisRequest.transitionTo(FetchState.ready).also { moved ->
                    if (moved) {
                        stateMachineForThisRequest.cachedAd = cachedAd
                    }
                }
            }
            if (becameReady) {
                stateMachineForThisRequest.fetchFuture.set(
                    stateMachineForThisRequest.fetchResultFactory.success
                )
            }

            // instance_fill_cache is in seconds; the default -1 and any negative value mean the
            // fill never expires by this path.
            val fillCacheSeconds = NetworkModelResolver.resolve(fetchOptions)
                ?.let { it.instanceConfig.get("instance_fill_cache", -1) }
                ?.takeIf { value -> value >= 0 }

            if (fillCacheSeconds != null) {
                Logger.debug("NetworkAdapter - setting instance fill cache expiration duration [$marketingName ${fetchOptions.adType} instance ${fetchOptions.networkInstanceId}] to $fillCacheSeconds sec")
                // Nothing sets this future, so it completes only through the timeout. Example: a
                // value of 300 fires FillCacheExpirationListener 300 seconds later.
                val expirationFuture = SettableFuture.create<Any>()
                FutureUtils.addListener(
                    FutureUtils.withTimeout(expirationFuture, executorService, fillCacheSeconds.toLong(), TimeUnit.SECONDS),
                    executorService,
                    FillCacheExpirationListener(stateMachineForThisRequest, this, fetchOptions, fillCacheSeconds)
                )
            }
        } else {
            Logger.debug("Network $canonicalName - Marketing name: $marketingName returned a no fill for $adType")

            if (exception != null) {
                Logger.debug("NetworkAdapter - an error occurred for [$marketingName $adType instance ${fetchOptions.networkInstanceId}] - %${exception.message}")
            }
            // Listeners hear about the no fill before the machine is moved to failed.
            fireInstanceUnavailable(adType, fetchOptions.networkInstanceId)
            handleNoFill(
                stateMachineForThisRequest,
                fetchOptions,
                adType,
                result,
                cacheKey
            )
        }
    }

    /**
     * Scheduling a fetch backoff when FairBid gets no fill from requesting a network.
     *
     * @param stateMachine state machine of the failed fetch
     * @param fetchResult the failed fetch result, carrying the [FetchFailure] if any
     */
    private fun handleNoFill(
        stateMachine: FetchStateMachine,
        fetchOptions: FetchOptions,
        adType: Constants.AdType,
        fetchResult: DisplayableFetchResult?,
        cacheKey: FetchStateKey
    ) {

        // A missing result becomes a NO_FILL failure with "Unknown error".
        val fetchFailure = fetchResult?.fetchFailure ?: FetchFailure(
            RequestFailure.NO_FILL,
            "Unknown error"
        )

        // The failure reaches fetchFuture only if the machine accepts the move to failed.
        if (stateMachine.transitionTo(FetchState.failed)) {
            Logger.debug("${stateMachine.fetchOptions.networkName} - ${stateMachine.fetchOptions.adType} - setting failure $fetchFailure")
            stateMachine.fetchFuture.set(
                stateMachine.fetchResultFactory.getFailedFetchResult(
                    fetchFailure
                )
            )
        }

        // SKIPPED_NO_ACTIVITY gets no cooldown and leaves the no-fill counter untouched.
        val backoff =
            if (fetchFailure.errorType == RequestFailure.SKIPPED_NO_ACTIVITY) {
                0
            } else {
                val noFillCounter = fetchStateMap.noFillCounters[cacheKey]
                // The first no fill for a key stores a counter at 0 and uses count 0; later ones
                // increment it, giving 1, 2 and so on.
                val noFillCount = if (noFillCounter == null) {
                    fetchStateMap.noFillCounters.put(cacheKey, AtomicInteger(0))
                    0
                } else {
                    noFillCounter.incrementAndGet()
                }

                Logger.debug("NetworkAdapter - $noFillCount consecutive no fills for [$marketingName $adType instance ${fetchOptions.networkInstanceId}]")

                val backoffsInSeconds = NetworkModelResolver.resolve(fetchOptions)
                    ?.let { it.instanceConfig.get<IntArray>("instance_no_fill_backoff") }

                if (backoffsInSeconds != null && backoffsInSeconds.isNotEmpty()) {
                    // The count indexes the backoff array, clamped to its last entry. Example:
                    // [10, 30, 60] gives 10 for count 0, 30 for 1 and 60 for 5.
                    backoffsInSeconds[noFillCount.coerceAtMost(backoffsInSeconds.size - 1)]
                } else {
                    Logger.debug("NetworkAdapter - The instance no fill backoff is disabled for [${fetchOptions.adType} - ${fetchOptions.networkInstanceId}]")
                    -1
                }
            }

        // A positive backoff leaves the failed machine in the map until the scheduled removal.
        if (backoff > 0) {
            // If there's a cooldown period for the no fill, it will be removed from the map once it's elapsed.
            // Until then, all following fetch requests will receive a no fill cached

            Logger.debug("NetworkAdapter - setting a cooldown period of $backoff seconds for [$marketingName $adType instance ${fetchOptions.networkInstanceId}]")

            // Runs after backoff seconds on executorService; removeExpiredNoFill checks again that
            // the map still holds this same machine.
            executorService.schedule(Runnable {
                removeExpiredNoFill(
                    backoff,
                    adType,
                    fetchOptions,
                    cacheKey,
                    stateMachine
                )
            }, backoff.toLong(), TimeUnit.SECONDS)
        } else {
            // Backoff 0 or -1 removes the machine at once, but only when the map still holds one
            // with this fetchStartTime, so a newer machine for the key is kept.
            val cachedStateMachine = fetchStateMap.stateMachines[cacheKey]
            if (cachedStateMachine != null && cachedStateMachine.fetchStartTime == stateMachine.fetchStartTime) {
                Logger.debug("NetworkAdapter - There's not gonna be a cooldown period for this no fill [$marketingName $adType instance ${fetchOptions.networkInstanceId}]")
                fetchStateMap.stateMachines.remove(cacheKey)?.apply {
                    val failure =
                        FetchFailure(RequestFailure.CANCELED, "The request was canceled")
                    // A CANCELED failure goes to fetchFuture only if the removed machine accepts
                    // the move to failed.
                    if (transitionTo(FetchState.failed)) {
                        Logger.debug("${this.fetchOptions.networkName} - ${this.fetchOptions.adType} - setting failure $failure")
                        fetchFuture.set(
                            fetchResultFactory.getFailedFetchResult(failure)
                        )
                    }
                }
            }
        }
    }

    /**
     * Remove the no fill instance from [fetchStateMap] after a cooldown period
     */
    private fun removeExpiredNoFill(
        delaySeconds: Int,
        adType: Constants.AdType,
        fetchOptions: FetchOptions,
        cacheKey: FetchStateKey,
        stateMachine: FetchStateMachine
    ) {
        Logger.debug("NetworkAdapter - The cooldown period of $delaySeconds seconds for the no fill of [$marketingName $adType instance ${fetchOptions.networkInstanceId}] elapsed, removing it from the cache")

        // Check if this is the same state machine we're trying to remove.
        val cachedStateMachine = fetchStateMap.stateMachines[cacheKey]
        // The machine is identified by fetchStartTime rather than by reference, so a newer machine
        // created after the cooldown began is left alone.
        if (cachedStateMachine != null && cachedStateMachine.fetchStartTime == stateMachine.fetchStartTime) {
            fetchStateMap.stateMachines.remove(cacheKey)?.apply {
                val failure = FetchFailure(RequestFailure.CANCELED, "The request was canceled")
                if (transitionTo(FetchState.failed)) {
                    Logger.debug("${this.fetchOptions.networkName} - ${this.fetchOptions.adType} - setting failure $failure")
                    fetchFuture.set(
                        fetchResultFactory.getFailedFetchResult(failure)
                    )
                }
            }
        } else {
            Logger.debug("NetworkAdapter - The cooldown period of $delaySeconds seconds for the no fill of [$marketingName $adType instance ${fetchOptions.networkInstanceId}] elapsed, but the state machine is not the same, not doing anything")
        }
    }

    /**
     * Returns the cached stateMachine for the given instance that is on the given state. Returns null if not on the state
     */
    fun findStateMachine(
        adType: Constants.AdType,
        networkInstanceId: String,
        wantedStates: Collection<FetchState>
    ): FetchStateMachine? {
        // Null when no machine exists for this ad type and instance.
        val stateMachine = fetchStateMap.stateMachines[FetchStateKey(adType, networkInstanceId)] ?: return null
        // The state is read under the machine's monitor, the same monitor used by the writers in
        // onFetchCompleted.
        val state = synchronized(stateMachine) { stateMachine.state }
        return if (state in wantedStates) stateMachine else null
    }

    fun fireInstanceUnavailable(
        adType: Constants.AdType,
        networkInstanceId: String
    ) {
        // Uses the same instance-id-plus-type-name key as addInstanceAvailabilityChange.
        instanceAvailabilityListeners[networkInstanceId + adType.name]?.apply {
            if (isNotEmpty()) {
                // The list is copied and cleared under its own monitor, and listeners are called
                // outside it, so each registration fires once and a listener can register again
                // without deadlocking.
                val listenersCopy = synchronized(this) {
                    ArrayList(
                        this
                    ).also { clear() }
                }
                listenersCopy.forEach {
                    it.onInstanceUnavailable(
                        adType,
                        networkInstanceId
                    )
                }
            }
        }
    }

    /**
     * Adds a [listener] that will be notified when the instance with [instanceId] becomes unavailable.
     * See [InstanceAvailabilityListener] for details.
     */
    fun addInstanceAvailabilityChange(
        instanceId: String,
        adType: Constants.AdType,
        listener: InstanceAvailabilityListener
    ) {
        // A missing list is created on first registration; registering the same listener twice
        // makes it fire twice.
        val listenersForInstance =
            instanceAvailabilityListeners.getOrPut(instanceId + adType.name) {
                mutableListOf<InstanceAvailabilityListener>()
            }

        synchronized(listenersForInstance) {
            // Guarded by the same monitor fireInstanceUnavailable holds while copying and clearing
            // the list.
            listenersForInstance += listener
        }
    }

    /**
     * Notified once when the instance it was registered for stops being available.
     */
    fun interface InstanceAvailabilityListener {
        /**
         * Called from fireInstanceUnavailable after a show, an unavailable cached ad or a failed
         * fetch.
         */
        fun onInstanceUnavailable(adType: Constants.AdType, networkInstanceId: String)
    }

    /**
     * Keeps one adapter per class; a class that fails to construct is not cached, so each later
     * call tries again.
     */
    companion object {
        /**
         * Singleton of network adapter instances by class
         */
        private val networkAdapterSingletons: HashMap<Class<*>, NetworkAdapter> = HashMap()

        /***
         * Returns the adapter instance for [adapterClass], creating it on first use.
         *
         * @return the adapter, or null if it could not be created.
         */
        @JvmStatic
        fun <T : NetworkAdapter> createAdapterFromKlass(
            adapterClass: Class<T>,
            context: Context,
            activityProvider: ActivityProvider,
            executorService: ScheduledExecutorService,
            uiThreadExecutorService: ExecutorService,
            locationProvider: LocationProvider,
            clockHelper: Utils.ClockHelper,
            fetchResultFactory: FetchResult.Factory,
            screenUtils: ScreenUtils,
            fairBidListenerHandler: FairBidListenerHandler,
            adImageReporter: IAdImageReporter,
            genericUtils: Utils,
            deviceUtils: DeviceUtils,
            placementsHandler: IPlacementsHandler,
            onScreenAdTracker: OnScreenAdTracker,
            user: IUser
        ): T? {
            // Once an instance exists, it is returned for every later call and the arguments of
            // that call are ignored.
            var adapter = networkAdapterSingletons[adapterClass]
            if (adapter == null) {
                try {
                    // Needs a public constructor that takes exactly these fifteen parameter types
                    // in this order; any reflection or constructor failure is caught below and
                    // null is returned.
                    val createdAdapter = adapterClass.getConstructor(
                        Context::class.java,
                        ActivityProvider::class.java,
                        Utils.ClockHelper::class.java,
                        FetchResult.Factory::class.java,
                        IAdImageReporter::class.java,
                        ScreenUtils::class.java,
                        ScheduledExecutorService::class.java,
                        ExecutorService::class.java,
                        LocationProvider::class.java,
                        Utils::class.java,
                        DeviceUtils::class.java,
                        FairBidListenerHandler::class.java,
                        IPlacementsHandler::class.java,
                        OnScreenAdTracker::class.java,
                        IUser::class.java
                    ).newInstance(
                        context,
                        activityProvider,
                        clockHelper,
                        fetchResultFactory,
                        adImageReporter,
                        screenUtils,
                        executorService,
                        uiThreadExecutorService,
                        locationProvider,
                        genericUtils,
                        deviceUtils,
                        fairBidListenerHandler,
                        placementsHandler,
                        onScreenAdTracker,
                        user
                    )
                    adapter = createdAdapter
                    networkAdapterSingletons[adapterClass] = createdAdapter
                } catch (e: Throwable) {
                    // Every Throwable from construction is only traced, so callers must handle a
                    // null adapter.
                    Logger.trace(e)
                }
            }
            // The map is keyed by adapterClass, so the stored instance is of type T.
            @Suppress("UNCHECKED_CAST")
            return adapter as T?
        }
    }
}
