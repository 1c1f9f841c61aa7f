/*
 * Base class for one ad network's adapter: it drives the adapter's init-then-start lifecycle,
 * caches one fetch per instance key, shows cached ads, and hooks screenshot capture onto displayed
 * ads. A fetch call looks up or creates a FetchStateMachine in fetchStateMap while holding a lock.
 * Only a newly created machine still in init triggers startFetch, which waits for the adapter to
 * start and then calls the subclass's performNetworkFetch. The result moves the machine to ready,
 * with an optional expiry to dirty, or to failed, with an optional cooldown before the machine is
 * removed. show takes a ready or dirty machine's ad, removes the machine as shown, and marks
 * registered availability listeners as consumed. init must run before start and before any path
 * that reads the lateinit fields it assigns; privacy signals that arrive before init are ignored.
 */
package com.fyber.fairbid.mediation.abstr

import android.app.Activity
import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.annotation.UiThread
import androidx.annotation.VisibleForTesting
import com.fyber.fairbid.AdImageReporter
import com.fyber.fairbid.ScreenshotTrigger
import com.fyber.fairbid.AdapterErrorCode
import com.fyber.fairbid.AuctionState
import com.fyber.fairbid.BooleanConverter
import com.fyber.fairbid.ConsentSource
import com.fyber.fairbid.EventStreamUtils
import com.fyber.fairbid.ExchangeFallback2
import com.fyber.fairbid.FetchInstanceKey
import com.fyber.fairbid.FetchRequest
import com.fyber.fairbid.FetchState
import com.fyber.fairbid.FetchStateMachine
import com.fyber.fairbid.FetchStateMap
import com.fyber.fairbid.GdprPrivacy
import com.fyber.fairbid.IdUtils
import com.fyber.fairbid.InstanceAvailabilityListener
import com.fyber.fairbid.MachineState
import com.fyber.fairbid.NetworkPreferences
import com.fyber.fairbid.OnScreenChecker
import com.fyber.fairbid.ShowFallbackController
import com.fyber.fairbid.TriState
import com.fyber.fairbid.WaterfallRequestContext
import com.fyber.fairbid.findNetworkModel
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.ads.nativead.internal.NativeAdAsset
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.fairbid.common.concurrency.FutureUtils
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
import com.fyber.fairbid.mediation.AdapterDisabledReason
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration
import com.fyber.fairbid.mediation.analytics.IAdImageReporter
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.configs.adtransparency.AdTransparencyConfiguration
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import kotlin.jvm.JvmStatic
import java.util.EnumSet
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.Pair

/**
 * Subclasses need a public constructor taking exactly these sixteen parameter types in this order,
 * because createAdapterFromKlass looks that constructor up by reflection.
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
    val user: IUser,
    val placementIdProvider: FetchCacheKeyPlacementIdProvider,
) {
    /**
     * Guards the lookup-or-create step in fetch, so two concurrent fetches for the same key get
     * the same machine and only one of them starts a network request.
     */
    private val lock = Any()

    /**
     * Holds the state machine per FetchInstanceKey and the consecutive-failure counters; it is
     * given this adapter so getStateMachine can resolve the placement id through
     * fetchStateMap.adapter.
     */
    private val fetchStateMap: FetchStateMap = FetchStateMap(
        fetchResultFactory,
        this,
        placementIdProvider,
    )

    /**
     * Start bookkeeping shared by init, start and the readiness checks: started is set by init,
     * startRequested is claimed once by start, verifiableFuture carries the start outcome, and
     * resultFuture is the future the start timeout is attached to.
     */
    private val initState: FetchState = FetchState(executorService)

    /**
     * Null until init assigns it, so readers such as isConfigEmpty and demandSourceForInstanceName
     * treat a missing configuration as empty or as having no aliases.
     */
    var configuration: AdapterConfiguration? = null

    /**
     * Assigned only in init; screenshot and ad transparency paths read it, and reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var adTransparencyConfiguration: AdTransparencyConfiguration

    /**
     * Assigned only in init; init reads the persisted test mode flag from it and
     * setTestModePersistently writes to it, so neither works before init.
     */
    lateinit var adapterStore: NetworkPreferences

    lateinit var idUtils: IdUtils

    /**
     * Exposed as a plain JVM field so Java subclasses can read the flag init stores.
     */
    @JvmField
    protected var isAdvertisingIdDisabled: Boolean = false

    /**
     * Keys are the instance id followed by the ad type name, so instance "42" with BANNER uses
     * "42BANNER"; each list is emptied once it has been notified.
     */
    private val instanceListeners = ConcurrentHashMap<String, MutableList<InstanceAvailabilityListener>>()

    /**
     * The same future start() returns, so callers can wait for the start outcome without
     * triggering a start.
     */
    val adapterStarted: SettableFuture<Boolean> = initState.verifiableFuture

    /**
     * Picks the same future as getTimeoutConstrainedAdapterStartedFuture, the raw outcome if it
     * has already completed and otherwise the timeout-bound one, and reports to
     * fairBidListenerHandler only when the completion was caused by the timeout, together with the
     * configured timeout in milliseconds.
     */
    fun watchStartTimeout() {
        val adapterStartResult = if (initState.verifiableFuture.isDone) {
            initState.verifiableFuture
        } else {
            initState.resultFuture
        }

        adapterStartResult.addListener(SettableFuture.Listener<Boolean> { _, error ->
            if (FutureUtils.isTimeout(error)) {
                val timeout = initState.timeoutMillis
                Logger.warn("Adapter $marketingName has not started yet after: $timeout ms")
                fairBidListenerHandler.onAdapterTakingTooLongToStart(this, timeout)
            }
        }, executorService)
    }

    /**
     * Starts the network side of a fetch for a machine that was just created in init state.
     */
    fun startFetch(
        stateMachine: FetchStateMachine,
        fetchOptions: FetchOptions,
    ) {
        val adType = fetchOptions.adType
        Logger.debug(
            "NetworkAdapter - fetch - $adType - Network: ${fetchOptions.networkName} " +
                "- Instance Id ${fetchOptions.networkInstanceId}"
        )
        // The machine leaves init before the asynchronous work begins, so later fetch calls for
        // the same key see it as cached and do not start a second request.
        stateMachine.transitionTo(MachineState.fetching)

        // The callback runs on executorService once the network result or error arrives, and the
        // machine's future is settled there.
        val fetchResultFuture = fetchWhenStarted(fetchOptions)
        fetchResultFuture.addListener(SettableFuture.Listener<DisplayableFetchResult> { result, error ->
            onFetchResult(fetchOptions, adType, stateMachine, result, error)
        }, executorService)
    }

    /**
     * Returns a future that always completes with a DisplayableFetchResult: it is bound to the
     * subclass fetch once the adapter has started, or it carries ADAPTER_NOT_STARTED when the
     * start does not succeed.
     */
    private fun fetchWhenStarted(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val outerFetchResultFuture = SettableFuture.create<DisplayableFetchResult>()

        if (isAdapterStarted) {
            FutureUtils.bind(performNetworkFetch(fetchOptions), outerFetchResultFuture, executorService)
        } else {
            // start() only does work on its first call, so a fetch that arrives before the adapter
            // has started just waits for the same start outcome.
            start().addListener(SettableFuture.Listener<Boolean> { result, _ ->
                if (result == true) {
                    FutureUtils.bind(performNetworkFetch(fetchOptions), outerFetchResultFuture, executorService)
                } else {
                    outerFetchResultFuture.set(
                        DisplayableFetchResult(
                            FetchFailure.ADAPTER_NOT_STARTED
                        )
                    )
                }
            }, executorService)
        }

        return outerFetchResultFuture
    }

    /**
     * Settles a fetch: a successful result fills the machine, while anything else, including a
     * null result or an error, is handled as a no fill.
     */
    private fun onFetchResult(
        fetchOptions: FetchOptions,
        adType: Constants.AdType,
        stateMachine: FetchStateMachine,
        result: DisplayableFetchResult?,
        error: Throwable?,
    ) {
        // Built from the same three parts as in getStateMachine, so the failure counter and the
        // map entry line up with the machine that was fetched.
        val instanceKey = FetchInstanceKey(
            fetchOptions.adType,
            fetchOptions.networkInstanceId,
            placementIdProvider.getPlacementIdForPmnLoad(fetchOptions, this),
        )

        if (result != null && result.isSuccess) {
            Logger.debug("Network: $canonicalName - Marketing name: $marketingName returned a fill for $adType")
            val cachedAd = result.cachedAd

            // A fill resets the consecutive failure counter used by handleNoFill; getAndSet
            // returns the old value, so the log line appears only when there was a streak to
            // clear.
            val noFillCount = fetchStateMap.noFillCounts[instanceKey]
            if (noFillCount != null && noFillCount.getAndSet(0) > 0) {
                Logger.debug(
                    "NetworkAdapter - resetting the no fills counter for [$marketingName $adType " +
                        "instance ${fetchOptions.networkInstanceId}]"
                )
            }

            // The ad and the success result are stored only if the machine accepts the move to
            // ready; the fill cache expiry below is scheduled either way.
            if (synchronized(stateMachine) { stateMachine.transitionTo(MachineState.ready).also { if (it) stateMachine.cachedAd = cachedAd } }) {
                stateMachine.fetchFuture.set(stateMachine.resultFactory.success)
            }
            scheduleFillCacheExpiration(stateMachine, fetchOptions)
        } else {
            Logger.debug("Network $canonicalName - Marketing name: $marketingName returned a no fill for $adType")
            // An error can arrive with a null result; it is only logged here, and handleNoFill
            // then falls back to a generic NO_FILL failure.
            if (error != null) {
                Logger.debug(
                    "NetworkAdapter - an error occurred for [$marketingName $adType instance " +
                        "${fetchOptions.networkInstanceId}] - %${error.message}"
                )
            }
            // Listeners for this instance are marked consumed before the machine is failed or
            // removed.
            notifyInstanceUnavailable(adType, fetchOptions.networkInstanceId)
            handleNoFill(stateMachine, fetchOptions, adType, result, instanceKey)
        }
    }

    /**
     * Reads "instance_fill_cache" in seconds from the network model settings; a missing value
     * defaults to -1 and negative values are dropped, so no expiry is scheduled. For example, 300
     * marks the machine dirty 300 seconds after the fill.
     */
    fun scheduleFillCacheExpiration(stateMachine: FetchStateMachine, fetchOptions: FetchOptions) {
        // Schedule the cache expiration task
        val networkModel = fetchOptions.findNetworkModel()
        val cacheExpirationDuration = networkModel
            ?.settings?.get("instance_fill_cache", -1)
            ?.takeIf {
                it >= 0
            }

        if (cacheExpirationDuration != null) {
            Logger.debug(
                "NetworkAdapter - setting instance fill cache expiration duration [$marketingName " +
                    "${fetchOptions.adType} instance ${fetchOptions.networkInstanceId}] " +
                    "to $cacheExpirationDuration sec"
            )

            // Nothing ever sets this local future, so it only completes through the timeout, and
            // that completion triggers the dirty transition.
            val expirationFuture = SettableFuture.create<Boolean>()
            FutureUtils.onCompletion(
                FutureUtils.withTimeout(
                    expirationFuture,
                    executorService,
                    cacheExpirationDuration.toLong(),
                    TimeUnit.SECONDS
                ),
                executorService
            ) {
                // The move to dirty and the listener notification happen only if the machine still
                // accepts that state, for example when it has not been shown or removed in the
                // meantime. A dirty ad can still be shown, but getStateMachine will not reuse it
                // for a new fetch.
                if (stateMachine.transitionTo(MachineState.dirty)) {
                    notifyInstanceUnavailable(
                        fetchOptions.adType,
                        fetchOptions.networkInstanceId
                    )
                    Logger.debug(
                        "NetworkAdapter - $cacheExpirationDuration seconds instance fill cache expiration " +
                            "duration [$marketingName ${fetchOptions.adType} instance " +
                            "${fetchOptions.networkInstanceId}] reached, marking is as `dirty`"
                    )
                }
            }
        }
    }

    /**
     * Fails the machine and then decides how long it stays in fetchStateMap before it is removed
     * as canceled. A plain NO_FILL removes it at once. Other failure types look up a cooldown from
     * the "instance_no_fill_backoff" array, indexed by the consecutive failure count.
     */
    @VisibleForTesting
    fun handleNoFill(
        fetchMachine: FetchStateMachine,
        fetchOptions: FetchOptions,
        adType: Constants.AdType,
        fillResult: DisplayableFetchResult?,
        instanceKey: FetchInstanceKey,
    ) {
        // A missing result becomes a NO_FILL failure with the message "Unknown error".
        val fetchFailure =
            fillResult?.fetchFailure ?: FetchFailure(RequestFailure.NO_FILL, "Unknown error")

        // The failure is written only if the machine accepts the move to failed, so a machine that
        // was already settled keeps its earlier result.
        if (fetchMachine.transitionTo(MachineState.failed)) {
            Logger.debug(
                "${fetchMachine.options.networkName} - ${fetchMachine.options.adType} - setting failure $fetchFailure"
            )
            fetchMachine.fetchFuture.set(fetchMachine.resultFactory.getFailedFetchResult(fetchFailure))
        }

        // A NO_FILL error type never gets a cooldown and never touches the counter; only other
        // failure types are counted.
        val noFillBackoffInSeconds = when (fetchFailure.errorType) {
            RequestFailure.NO_FILL -> 0
            else -> {
                val noFillCount = fetchStateMap.noFillCounts[instanceKey]
                // The first failure creates the counter at 0 and uses index 0; each later failure
                // increments it first. With a scale of [10, 30, 60], the first three failures give
                // 10, 30 and 60 seconds, and every failure after that stays at 60.
                val consecutiveNoFills = if (noFillCount == null) {
                    fetchStateMap.noFillCounts[instanceKey] = AtomicInteger(0)
                    0
                } else {
                    noFillCount.incrementAndGet()
                }

                Logger.debug(
                    "NetworkAdapter - $consecutiveNoFills consecutive no fills for [$marketingName " +
                        "$adType instance ${fetchOptions.networkInstanceId}]"
                )

                val instanceNoFillBackoffScale = fetchOptions.findNetworkModel()
                    ?.settings?.get<IntArray>("instance_no_fill_backoff")

                // A missing or empty scale gives -1, which takes the immediate-removal branch
                // below just as 0 does.
                if (instanceNoFillBackoffScale == null || instanceNoFillBackoffScale.isEmpty()) {
                    Logger.debug(
                        "NetworkAdapter - The instance no fill backoff is disabled for " +
                            "[${fetchOptions.adType} - ${fetchOptions.networkInstanceId}]"
                    )
                    -1
                } else {
                    // The index is clamped to the last entry, so long streaks reuse the final
                    // cooldown.
                    instanceNoFillBackoffScale[
                        consecutiveNoFills.coerceAtMost(instanceNoFillBackoffScale.size - 1)
                    ]
                }
            }
        }

        // During the cooldown the failed machine stays in fetchStateMap under its key; it is
        // removed only when the delay has elapsed.
        if (noFillBackoffInSeconds > 0) {
            Logger.debug(
                "NetworkAdapter - setting a cooldown period of $noFillBackoffInSeconds " +
                    "seconds for [$marketingName $adType instance ${fetchOptions.networkInstanceId}]"
            )

            executorService.schedule(
                {
                    Logger.debug(
                        "NetworkAdapter - The cooldown period of $noFillBackoffInSeconds " +
                            "seconds for the no fill of [$marketingName $adType " +
                            "instance ${fetchOptions.networkInstanceId}] elapsed, removing it from the cache"
                    )

                    // Comparing start times makes sure the delayed task removes only the machine
                    // that failed, and not a newer machine that a later fetch stored under the
                    // same key.
                    val existingStateMachine = fetchStateMap.machines[instanceKey]
                    if (existingStateMachine != null &&
                        existingStateMachine.startTime == fetchMachine.startTime
                    ) {
                        // the state machine is the same, we are safe to remove it
                        fetchStateMap.machines.remove(instanceKey)?.apply {
                            val exception = FetchFailure(
                                RequestFailure.CANCELED,
                                "The request was canceled",
                            )
                            if (transitionTo(MachineState.failed)) {
                                Logger.debug("${options.networkName} - ${options.adType} - setting failure $exception")
                                fetchFuture.set(resultFactory.getFailedFetchResult(exception))
                            }
                        }
                    } else {
                        Logger.debug(
                            "NetworkAdapter - The cooldown period of $noFillBackoffInSeconds " +
                                "seconds for the no fill of [$marketingName $adType instance " +
                                "${fetchOptions.networkInstanceId}] elapsed, but the state machine " +
                                "is not the same, not doing anything"
                        )
                    }
                },
                noFillBackoffInSeconds.toLong(),
                TimeUnit.SECONDS
            )
        } else {
            // Without a cooldown the machine is removed right away, again only if the stored entry
            // is still this same machine, so the next fetch creates a new one.
            val existingStateMachine = fetchStateMap.machines[instanceKey]
            if (existingStateMachine != null &&
                existingStateMachine.startTime == fetchMachine.startTime
            ) {
                Logger.debug(
                    "NetworkAdapter - There's not gonna be a cooldown period for this no fill " +
                        "[$marketingName $adType instance ${fetchOptions.networkInstanceId}]"
                )

                fetchStateMap.machines.remove(instanceKey)?.apply {
                    val exception = FetchFailure(
                        RequestFailure.CANCELED,
                        "The request was canceled",
                    )

                    if (transitionTo(MachineState.failed)) {
                        Logger.debug("${options.networkName} - ${options.adType} - setting failure $exception")
                        fetchFuture.set(resultFactory.getFailedFetchResult(exception))
                    }
                }
            }
        }
    }

    /**
     * Returns the machine for the key only while its state, read under the machine's own monitor,
     * is one of wantedStates; otherwise it returns null.
     */
    fun findStateMachine(
        adType: Constants.AdType,
        networkInstanceId: String,
        placementId: Int?,
        wantedStates: Collection<MachineState>,
    ): FetchStateMachine? {
        val instanceKey = FetchInstanceKey(adType, networkInstanceId, placementId)

        val stateMachine = fetchStateMap.machines[instanceKey] ?: return null
        // Reading the state under the machine's monitor gives this check a consistent snapshot of
        // the state.
        val state = synchronized(stateMachine) {
            stateMachine.state
        }
        return if (wantedStates.contains(state)) stateMachine else null
    }

    /**
     * Runs once per adapter: it stores the configuration, applies privacy signals, runs the
     * subclass onInit, and marks the adapter as initialized. Any exception permanently fails the
     * start future and is rethrown.
     */
    @Throws(AdapterException::class)
    fun init(
        configuration: AdapterConfiguration,
        adTransparencyConfiguration: AdTransparencyConfiguration,
        adapterStore: NetworkPreferences,
        idUtils: IdUtils,
        isAdvertisingIdDisabled: Boolean,
        adapterStartTimeout: Long,
        gdprConsent: GdprPrivacy,
        ccpaString: String?,
    ) {
        // isInitialized reflects the started flag, so a second call after a successful init
        // returns here without changing anything.
        if (isInitialized) {
            Logger.warn("$marketingName Adapter already initialized, skipping.")
            return
        }
        // Fields are assigned before earlyOnTheInit so that the hook and onInit can read them.
        initState.timeoutMillis = adapterStartTimeout
        this.adTransparencyConfiguration = adTransparencyConfiguration
        this.configuration = configuration
        this.adapterStore = adapterStore
        this.idUtils = idUtils
        this.isAdvertisingIdDisabled = isAdvertisingIdDisabled
        earlyOnTheInit()

        try {
            // When the adapter does not wait for init completion, its version is known now and a
            // definite below-minimum result aborts init. Otherwise the check is deferred to the
            // verifier installed further down.
            if (!shouldWaitForInitCompletion() && isIntegratedVersionBelowMinimum().value == true) {
                throw AdapterException(AdapterErrorCode.INTEGRATED_VERSION_BELOW_MINIMUM)
            }

            // If the adapter reads the consent string from shared preferences itself, the consent
            // value is not pushed, except when the consent came from the publisher, which is
            // always forwarded.
            if (consumeTcStringFromPrefs() && gdprConsent.source != ConsentSource.Publisher) {
                Logger.debug("$marketingName is consuming GDPR directly from the shared preferences")
            } else {
                // The log labels 0 and 1, and any other converted value is shown as unknown.
                val gdprConsentValue = BooleanConverter.toInt(gdprConsent.consent)
                val stringValue = when (gdprConsentValue) {
                    0 -> "0 (did not consent)"
                    1 -> "1 (did consent)"
                    else -> "-1 (unknown)"
                }
                Logger.debug(
                    "Stored GDPR Consent Value = $stringValue - For adapter = $canonicalName - " +
                        "Marketing name: $marketingName"
                )
                setGdprConsent(gdprConsentValue)
            }

            // Any non-null string is forwarded; only the two exact values below also trigger
            // cpraOptOut, one with true and one with false.
            if (ccpaString != null) {
                setCcpaString(ccpaString)
                if (ccpaString == "1YYN") {
                    cpraOptOut(true)
                } else if (ccpaString == "1YNN") {
                    cpraOptOut(false)
                }
            } else {
                Logger.debug("NetworkAdapter - The ccpaString was null, not processing it during the adapter init")
            }

            // Subclass setup; an AdapterException thrown here is caught below like every other
            // failure.
            onInit()

            // The verifier runs when the start outcome is set. It passes the started value through
            // only when the version check gives a definite FALSE; a TRUE or an unknown result
            // turns the start into a failure.
            if (shouldWaitForInitCompletion()) {
                // Fails the start if the integrated version is below the minimum supported one
                initState.verifiableFuture.setVerifier { started ->
                    if (isIntegratedVersionBelowMinimum() == TriState.FALSE) {
                        started as Boolean
                    } else {
                        throw AdapterException(AdapterErrorCode.INTEGRATED_VERSION_BELOW_MINIMUM)
                    }
                }
            }
        } catch (e: Exception) {
            // started stays false and startRequested is claimed, so a later start() returns the
            // failed future without running onStart, and hasAdapterFailedToStart reports true.
            Logger.error(e.message)
            initState.started.set(false)
            initState.startRequested.set(true)
            initState.verifiableFuture.setException(e)
            throw e
        }

        Logger.debug("$marketingName Adapter has been initialized.")
        // Set only after every step above has succeeded; start() checks this flag to decide
        // between failing and running onStart.
        initState.started.set(true)

        // Restores a test mode flag that was persisted in adapterStore's preferences during an
        // earlier session.
        if (adapterStore.preferences.getBoolean("test_mode_enabled", false)) {
            Logger.debug(
                "Adapter [%s] - test mode has been set as enabled on a previous session, enabling it now." +
                    "$canonicalName - Marketing name: $marketingName"
            )
            setTestMode(true)
        }

        // Starts right away when at least one matching placement requires it; otherwise the first
        // fetch triggers start through fetchWhenStarted.
        if (shouldStartOnInit()) {
            Logger.debug("$marketingName Adapter is being started during initialization.")
            start()
        }
    }

    open fun earlyOnTheInit() {}

    /**
     * Asks every network model matched by name or alias whether it needs the adapter started
     * during init.
     */
    open fun shouldStartOnInit(): Boolean {
        return getAllPlacementsForNameAndAliases().any { it.requiresStartOnInit() }
    }

    internal fun getAllPlacementsForNameAndAliases(): List<NetworkModel> {
        // A model matches when its name is the canonical name or one of the aliases
        val names = listOf(canonicalName) + configuration?.aliases.orEmpty()
        return placementsHandler.getNetworkModelsByName()
            .filter { (name, _) -> names.contains(name) }
            .values
            .flatten()
    }

    open val canonicalName: String
        get() = network.canonicalName

    open val marketingName: String
        get() = network.marketingName

    /**
     * Return whether the adapter is not allowed to fetch while in a certain state
     */
    open fun getFetchConstraintsWhileShowing(): FetchConstraintsWhileOnScreen {
        // NONE lets isAllowedToRequest allow every fetch regardless of what is on screen.
        return FetchConstraintsWhileOnScreen.NONE
    }

    /**
     * Try to start this adapter
     *
     * This method is idempotent
     */
    fun start(): SettableFuture<Boolean> {
        // Only the first caller claims startRequested; every later call, including the one from
        // init, returns the same future without doing anything else.
        if (initState.startRequested.compareAndSet(false, true)) {
            FutureUtils.withTimeout(
                initState.resultFuture,
                initState.executorService,
                initState.timeoutMillis,
                TimeUnit.MILLISECONDS
            )
            // If init has not succeeded, the start fails as false for good, because startRequested
            // cannot be claimed again. init must therefore come before start.
            if (!initState.started.get()) {
                initState.verifiableFuture.set(false)
            } else {
                watchStartTimeout()
                // onStart runs on executorService. For synchronous adapters the start succeeds as
                // soon as onStart returns, while asynchronous adapters leave verifiableFuture for
                // the subclass to complete.
                executorService.execute {
                    onStart()
                    if (isAdapterStartAsync().not()) {
                        initState.verifiableFuture.set(true)
                    }
                }
            }
        }
        return initState.verifiableFuture
    }

    /**
     * True only after the start future has completed with a value other than true; getOrDefault
     * maps an exceptional completion to false. While the start is pending, both this and
     * isAdapterStarted are false.
     */
    @VisibleForTesting
    fun hasAdapterFailedToStart(): Boolean {
        with(initState) {
            return verifiableFuture.isDone && !FutureUtils.getOrDefault(verifiableFuture, false)
        }
    }

    /**
     * True only once the start future has completed with true.
     */
    @VisibleForTesting
    val isAdapterStarted: Boolean get() {
        with(initState) {
            return verifiableFuture.isDone && FutureUtils.getOrDefault(verifiableFuture, false)
        }
    }

    /**
     * Returns a FetchRequest whose future settles with the fetch outcome; requests are refused up
     * front when the start failed or when the on-screen constraints forbid them.
     */
    fun fetch(fetchOptions: FetchOptions): FetchRequest {
        val fetchStartTime = clockHelper.currentTimeMillis

        // A failed start answers at once with an already completed adapterNotStarted result,
        // without creating a machine.
        if (hasAdapterFailedToStart()) {
            Logger.error(
                "Adapter $marketingName has failed to start and will not be requested for " +
                    "instance ID: ${fetchOptions.networkInstanceId}"
            )

            return FetchRequest(fetchStartTime).apply {
                fetchResultFuture.set(fetchResultFactory.adapterNotStarted)
            }
        }

        // A request blocked by the on-screen constraint also gets an already completed failure and
        // leaves fetchStateMap untouched.
        if (!isAllowedToRequest(fetchOptions)) {
            Logger.debug(
                "NetworkAdapter - $marketingName can't request ad because it's currently showing " +
                    "and this network does not support requesting while showing"
            )

            return FetchRequest(fetchStartTime).apply {
                fetchResultFuture.set(
                    fetchResultFactory.getFailedFetchResult(
                        FetchFailure.SKIPPED_TMN_CONSTRAINTS
                    )
                )
            }
        }

        synchronized(lock) {
            // May return a cached machine or replace the stored one, according to
            // getStateMachine's reuse rules.
            val stateMachine = getStateMachine(fetchStateMap, fetchOptions, fetchStartTime)

            // True only for a machine still in init, which means this call is the one that has to
            // start the network request.
            val hasFetchStarted = stateMachine.currentState == MachineState.init
            // Must be read before startFetch, which moves the machine out of init; reading it
            // afterwards would report every new request as cached.
            val wasFulfilledFromCache = isRequestCached(stateMachine)

            if (hasFetchStarted) {
                startFetch(stateMachine, fetchOptions)
            }

            return FetchRequest(
                fetchStartTime,
                wasFulfilledFromCache,
                stateMachine.fetchFuture
            )
        }
    }

    @VisibleForTesting
    fun isAllowedToRequest(fetchOptions: FetchOptions): Boolean {
        val constraint = getFetchConstraintsWhileShowing()
        return when (constraint) {
            FetchConstraintsWhileOnScreen.NONE -> true
            FetchConstraintsWhileOnScreen.ANY -> {
                OnScreenChecker.isNotOnScreen(
                    onScreenAdTracker,
                    fetchOptions.networkInstanceId,
                    fetchOptions.adType,
                    canonicalName,
                    marketingName,
                )
            }
            FetchConstraintsWhileOnScreen.BANNER_ONLY -> {
                if (fetchOptions.adType != Constants.AdType.BANNER) {
                    return true
                }
                return OnScreenChecker.isNotOnScreen(
                    onScreenAdTracker,
                    fetchOptions.networkInstanceId,
                    fetchOptions.adType,
                    canonicalName,
                    marketingName,
                )
            }
            FetchConstraintsWhileOnScreen.FULLSCREEN_ONLY -> {
                if (!fetchOptions.adType.isFullScreenAd) {
                    return true
                }
                return OnScreenChecker.isNotOnScreen(
                    onScreenAdTracker,
                    fetchOptions.networkInstanceId,
                    fetchOptions.adType,
                    canonicalName,
                    marketingName,
                )
            }
        }
    }

    /**
     * Any state other than init counts as cached, including fetching, so a request that joins an
     * in-flight fetch is reported as served from cache.
     */
    open fun isRequestCached(fetchStateMachine: FetchStateMachine): Boolean {
        val machineState = synchronized(fetchStateMachine) {
            fetchStateMachine.state
        }
        return machineState != MachineState.init
    }

    /**
     * Returns the machine to use for this fetch: an existing one when it may be reused, otherwise
     * a new machine that replaces it in fetchStateMap.
     */
    open fun getStateMachine(
        fetchStateMap: FetchStateMap,
        fetchOptions: FetchOptions,
        fetchStartTime: Long,
    ): FetchStateMachine {
        val instanceKey = FetchInstanceKey(
            fetchOptions.adType,
            fetchOptions.networkInstanceId,
            fetchStateMap.placementIdProvider.getPlacementIdForPmnLoad(
                fetchOptions,
                fetchStateMap.adapter,
            ),
        )

        val existingStateMachine = fetchStateMap.machines[instanceKey]
        if (existingStateMachine != null) {
            val existingOptions = existingStateMachine.options
            // A discard request on either the new options or the stored ones rules out reuse.
            val shouldDiscardCache =
                fetchOptions.shouldDiscardCache() || existingOptions.shouldDiscardCache()

            if (shouldDiscardCache) {
                // A discarded machine that carried a pmnAd or an auction response is failed as
                // canceled before a new machine replaces it; other discarded machines are simply
                // overwritten.
                if (existingOptions.pmnAd != null || existingOptions.marketplaceAuctionResponse != null) {
                    val exception = FetchFailure(
                        RequestFailure.CANCELED,
                        "The request was canceled",
                    )
                    if (existingStateMachine.transitionTo(MachineState.failed)) {
                        Logger.debug(
                            "${existingStateMachine.options.networkName} - " +
                                "${existingStateMachine.options.adType} - setting failure $exception"
                        )
                        existingStateMachine.fetchFuture.set(
                            existingStateMachine.resultFactory.getFailedFetchResult(exception)
                        )
                    }
                }
            } else {
                val instanceMachineState = synchronized(existingStateMachine) {
                    existingStateMachine.state
                }

                // Reuse requires a machine that is not dirty, is not expired now or at the fetch
                // start time, and, for banners, has the same size and the same adaptive flag. A
                // 320x50 cached banner is therefore not reused for an MREC request.
                val shouldReuseCachedInstance = instanceMachineState != MachineState.dirty &&
                    !FetchStateMap.isReadyButUnavailable(existingStateMachine) &&
                    (fetchOptions.adType != Constants.AdType.BANNER ||
                        fetchOptions.internalBannerOptions?.bannerSize ==
                        existingStateMachine.options.internalBannerOptions?.bannerSize) &&
                    !FetchStateMap.isFetchOverdue(existingStateMachine, fetchStartTime) &&
                    (fetchOptions.adType != Constants.AdType.BANNER ||
                        fetchOptions.internalBannerOptions?.isAdaptive ==
                        existingStateMachine.options.internalBannerOptions?.isAdaptive)

                if (shouldReuseCachedInstance) {
                    return existingStateMachine
                }
            }
        }

        // This no-response cache length goes into the new machine: -1 for loads that carry a
        // pmnAd, otherwise 120 unless the network model overrides it with
        // "instance_no_response_cache".
        val instanceNoResponseCacheInSeconds = if (fetchOptions.isPmnLoad) {
            -1
        } else {
            var defaultInstanceNoResponseCache = 120
            val networkModel = fetchOptions.findNetworkModel()
            if (networkModel != null) {
                defaultInstanceNoResponseCache = networkModel.settings
                    .get("instance_no_response_cache", defaultInstanceNoResponseCache)
            }

            defaultInstanceNoResponseCache
        }
        return FetchStateMachine(
            fetchOptions,
            fetchStateMap.resultFactory,
            fetchStartTime,
            instanceNoResponseCacheInSeconds,
        )
            .also {
                // Storing the new machine overwrites any previous entry for the key, which is why
                // handleNoFill compares start times before removing an entry.
                fetchStateMap.machines[instanceKey] = it
            }
    }

    /**
     * Shows the ad cached for a ready or dirty machine. An unavailable or missing ad yields an
     * AdDisplay that has already received NOT_READY.
     */
    fun show(
        adType: Constants.AdType,
        networkInstanceId: String,
        placementId: Int?,
        placementShow: ShowFallbackController,
    ): AdDisplay {
        Logger.debug("NetworkAdapter - show  \"" + adType + "\" network instance id \"" + networkInstanceId + "\"")
        val cachedAd = getCachedAd(
            adType,
            networkInstanceId,
            placementId,
            listOf(MachineState.ready, MachineState.dirty)
        )
        if (cachedAd != null) {
            if (cachedAd.isAvailable()) {
                Logger.debug("NetworkAdapter - show: ad is ready to be displayed")
                // Ads that need an activity report their AdDisplay through a callback, so the
                // machine is marked shown and the listeners are attached only once that display
                // exists.
                return if (cachedAd is ActivityRequiredCachedAd) {
                    cachedAd.show { adDisplay ->
                        markAsShownAndDispatchUnavailability(adType, networkInstanceId, placementId)
                        attachAdDisplayListeners(adType, adDisplay, placementShow)
                    }
                } else {
                    cachedAd.show().also {
                        markAsShownAndDispatchUnavailability(adType, networkInstanceId, placementId)
                        attachAdDisplayListeners(adType, it, placementShow)
                    }
                }
            }

            // An ad that is no longer available still removes the machine and notifies listeners,
            // so the next fetch for this key starts fresh.
            markAsShownAndDispatchUnavailability(adType, networkInstanceId, placementId)

            Logger.debug("NetworkAdapter - show: ad is not valid anymore")
        }
        return AdDisplay.newBuilder()
            .build().apply {
                displayEventStream.sendEvent(DisplayResult.NOT_READY)
            }
    }

    /**
     * Full-screen ads get activity tracking for getActivities plus foreground screenshot hooks;
     * every other type goes through the banner view tracking.
     */
    @VisibleForTesting
    fun attachAdDisplayListeners(
        adType: Constants.AdType,
        adDisplay: AdDisplay,
        placementShow: ShowFallbackController,
    ) {
        if (adType.isFullScreenAd) {
            adDisplay.listenForActivities(getActivities(), activityProvider)

            EventStreamUtils.listen(adDisplay.displayEventStream, executorService) { result ->
                listenForDisplayResult(adDisplay, adType, placementShow, result)
            }
        } else {
            EventStreamUtils.listen(adDisplay.displayEventStream, executorService) { result ->
                trackBannerDisplay(adDisplay, placementShow, result)
            }
        }
    }

    /**
     * Removes the machine before moving it to shown, so no later lookup can hand out the same ad
     * twice. Listeners are notified even when no machine was stored.
     */
    @VisibleForTesting
    fun markAsShownAndDispatchUnavailability(
        adType: Constants.AdType,
        networkInstanceId: String,
        placementId: Int?,
    ) {
        val instanceKey = FetchInstanceKey(adType, networkInstanceId, placementId)

        fetchStateMap.machines.remove(instanceKey)?.apply {
            transitionTo(MachineState.shown)
        }

        notifyInstanceUnavailable(adType, networkInstanceId)
    }

    /**
     * Attaches click and impression screenshots to a displayed banner view. It gives up when the
     * display failed, came from a banner destroy, or has no banner wrapper.
     */
    private fun trackBannerDisplay(
        adDisplay: AdDisplay,
        placementShow: ShowFallbackController,
        result: DisplayResult,
    ) {
        if (!result.isSuccess) {
            Logger.debug("NetworkAdapter [Snoopy] - the banner display result is not successful, giving up")
            return
        }

        if (result.wasBannerDestroyed) {
            Logger.debug("NetworkAdapter [Snoopy] - the banner display result is from a banner destroy, giving up")
            return
        }

        val bannerWrapper: BannerWrapper? = result.bannerWrapper
        if (bannerWrapper == null) {
            Logger.debug(
                "NetworkAdapter [Snoopy] - no banner view to track for this ad (normal for native " +
                    "ads); skipping banner impression/click tracking"
            )
            return
        }

        // A capture runs on every click unless screenshots are disabled for this network and
        // format or the request came from the test suite. The cast expects a
        // WaterfallRequestContext, and any other type throws ClassCastException.
        EventStreamUtils.listen(adDisplay.clickEventStream, executorService) {
            Logger.debug("NetworkAdapter [Snoopy] - the banner was clicked")

            val adType = Constants.AdType.BANNER

            val settings = adTransparencyConfiguration.screenshots
            val networkSettings = settings.settingsFor(network, adType)

            if (!networkSettings.enabled ||
                (placementShow.placementRequestResult as WaterfallRequestContext).mediationRequest.isTestSuiteRequest
            ) {
                return@listen
            }

            (adImageReporter as AdImageReporter).scheduleViewCapture(
                this,
                bannerWrapper.realBannerView,
                settings.clickFormat,
                settings.quality,
                settings.settingsFor(network, adType).sampleCount,
                ScreenshotTrigger.CLICK,
                placementShow,
                networkSettings.clickDelayMs,
            )
        }

        // The impression capture waits for adDisplayedListener to report true and uses the
        // impression format and delay instead of the click ones.
        adDisplay.adDisplayedListener.addListener(SettableFuture.Listener<Boolean> { shown, _ ->
            if (shown == true) {
                val adType = Constants.AdType.BANNER

                val settings = adTransparencyConfiguration.screenshots
                val networkSettings = settings.settingsFor(network, adType)

                if (networkSettings.impressionEnabled &&
                    !(placementShow.placementRequestResult as WaterfallRequestContext).mediationRequest.isTestSuiteRequest
                ) {
                    (adImageReporter as AdImageReporter).scheduleViewCapture(
                        this,
                        bannerWrapper.realBannerView,
                        settings.impressionFormat,
                        settings.quality,
                        settings.settingsFor(network, adType).sampleCount,
                        ScreenshotTrigger.IMPRESSION,
                        placementShow,
                        networkSettings.impressionDelayMs,
                    )
                }
            }
        }, executorService)
    }

    /**
     * Registers the full-screen impression capture on the current foreground screen and routes
     * clicks to fullscreenAdClickedAction.
     */
    private fun listenForDisplayResult(
        adDisplay: AdDisplay,
        adType: Constants.AdType,
        placementShow: ShowFallbackController,
        result: DisplayResult,
    ) {
        adDisplay.adDisplayedListener.addListener(SettableFuture.Listener<Boolean> { shown, _ ->
            if (shown == true) {
                val settings = adTransparencyConfiguration.screenshots
                val networkSettings = settings.settingsFor(network, adType)

                if (networkSettings.impressionEnabled &&
                    !(placementShow.placementRequestResult as WaterfallRequestContext).mediationRequest.isTestSuiteRequest
                ) {
                    (adImageReporter as AdImageReporter).scheduleForegroundCapture(
                        activityProvider,
                        this,
                        adType,
                        settings.impressionFormat,
                        settings.quality,
                        settings.settingsFor(network, adType).sampleCount,
                        ScreenshotTrigger.IMPRESSION,
                        placementShow,
                        networkSettings.impressionDelayMs,
                    )
                }
            }
        }, executorService)

        // The activity is read when the click event arrives, not when the listener is registered.
        EventStreamUtils.listen(adDisplay.clickEventStream, executorService) {
            fullscreenAdClickedAction(adType, placementShow, activityProvider.getForegroundActivity())
        }
    }

    /**
     * Captures the given activity after a full-screen click, unless the activity is null, the
     * request came from the test suite, or screenshots are disabled for this network and ad type.
     */
    open fun fullscreenAdClickedAction(adType: Constants.AdType, placementShow: ShowFallbackController, activity: Activity?) {
        if (activity == null) {
            Logger.warn("NetworkAdapter [Snoopy] - unable to take a pic, the activity is null")
            return
        }

        if ((placementShow.placementRequestResult as WaterfallRequestContext).mediationRequest.isTestSuiteRequest) {
            Logger.warn(
                "NetworkAdapter [Snoopy] - unable to take a pic, the request was from the " +
                    "TestSuite"
            )
            return
        }

        val settings = adTransparencyConfiguration.screenshots
        val networkSettings = settings.settingsFor(network, adType)

        if (!networkSettings.enabled) {
            return
        }

        (adImageReporter as AdImageReporter).scheduleActivityCapture(
            activity,
            this,
            adType,
            settings.clickFormat,
            settings.quality,
            settings.settingsFor(network, adType).sampleCount,
            ScreenshotTrigger.CLICK, placementShow,
            networkSettings.clickDelayMs,
        )
    }

    /**
     * Subclass initialization called from init after the privacy values have been applied;
     * throwing fails the adapter start permanently.
     */
    @Throws(AdapterException::class)
    abstract fun onInit()

    /**
     * Called by start() on executorService; unless isAdapterStartAsync is true, its return is
     * taken as a successful start.
     */
    @UiThread
    abstract fun onStart()

    abstract fun getPermissions(): List<String>

    abstract fun getActivities(): List<String>

    /**
     * When true, the minimum version check moves from init into the start verifier, and
     * marketingVersionSafely reports "?" until the start future has completed.
     */
    @Deprecated(message = "Why is this deprecated after all?")
    open fun shouldWaitForInitCompletion(): Boolean {
        return false
    }

    /**
     * When true, start() does not complete the start future after onStart, and the subclass has to
     * do it.
     */
    open fun isAdapterStartAsync(): Boolean {
        return false
    }

    /**
     * When false, marketingVersionSafely always returns "?".
     */
    abstract fun isOnBoard(): Boolean

    open fun getAdapterDisabledReason(): AdapterDisabledReason? {
        return null
    }

    /**
     * The source of the default canonical and marketing names and of the per-network screenshot
     * settings.
     */
    abstract val network: Network

    abstract val marketingVersion: String

    /**
     * Rejects ad types outside allAdTypeCapabilities and MREC banners on adapters without MREC
     * support; a banner with no banner options is not treated as MREC.
     */
    fun isFetchSupported(fetchOptions: FetchOptions): Boolean {
        if (!allAdTypeCapabilities.contains(fetchOptions.adType)) {
            return false
        }

        val isMrec =
            fetchOptions.adType == Constants.AdType.BANNER &&
                fetchOptions.internalBannerOptions?.bannerSize == BannerSize.MREC

        return if (isMrec) isMRECSupported else true
    }

    @VisibleForTesting
    open val isMRECSupported: Boolean
        get() = false

    /**
     * Subclass network request; its outcome reaches onFetchResult through the future that
     * fetchWhenStarted binds it to.
     */
    abstract fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult>

    /**
     * Set to true only at the end of a successful init, and stays false after an init that threw.
     */
    val isInitialized: Boolean get() = initState.started.get()

    /**
     * Consent changes before init are only logged and dropped; init applies the consent it
     * receives itself.
     */
    open fun onGdprChange(consentGiven: Boolean) {
        if (isInitialized) {
            val gdprConsentValue = BooleanConverter.toInt(consentGiven)

            val stringValue = when (gdprConsentValue) {
                0 -> "0 (did not consent)"
                1 -> "1 (did consent)"
                else -> "-1 (unknown)"
            }

            Logger.debug(
                "Stored GDPR Consent Value = $stringValue - For adapter = $canonicalName - " +
                    "Marketing name: $marketingName"
            )
            setGdprConsent(gdprConsentValue)
        } else {
            Logger.warn("NetworkAdapter - Passing GDPR too early in the adapter lifecycle.")
        }
    }

    abstract fun setGdprConsent(gdprConsent: Int)

    /**
     * The CCPA change and clear calls are silently ignored before init; the CPRA opt-out below
     * behaves the same way.
     */
    fun onCcpaChange(ccpaString: String) {
        if (isInitialized) {
            setCcpaString(ccpaString)
        }
    }

    fun onCcpaClear() {
        if (isInitialized) {
            clearCcpaString()
        }
    }

    fun onCpraOptOut(optedOut: Boolean) {
        if (isInitialized) {
            Logger.debug("Setting the CPRA consent to $optedOut for adapter = $canonicalName")
            cpraOptOut(optedOut)
        }
    }

    /**
     * These default privacy hooks only log; subclasses override them to pass the values on to
     * their network.
     */
    open fun setCcpaString(ccpaString: String) {
        Logger.debug("Stored CCPA String = $ccpaString - For adapter = $canonicalName")
    }

    open fun clearCcpaString() {
        Logger.debug("Clearing CCPA String for adapter = $canonicalName")
    }

    open fun cpraOptOut(optedOut: Boolean) {
        Logger.debug("Setting CPRA OPT OUT value `$optedOut` for adapter = $canonicalName")
    }

    /**
     * Subclasses report here whether their network credentials are available.
     */
    abstract val areCredentialsAvailable: Boolean

    abstract fun getCredentialsInfo(): List<String>

    @DrawableRes
    abstract fun getIconResource(): Int

    open val hasTestMode: Boolean
        get() = false

    /**
     * Return the test mode info, if any
     */
    @UiThread
    open fun getTestModeInfo(): Pair<String?, Boolean>? {
        return null
    }

    /**
     * Set the test mode status and persist it
     */
    fun setTestModePersistently(on: Boolean) {
        // Persists the state that getTestModeInfo reports after the change, not the requested
        // value; an adapter without test mode info persists nothing. It needs adapterStore, which
        // is set by init.
        setTestMode(on)

        getTestModeInfo()?.let { (_, testModeEnabled) ->
            adapterStore.setTestModeEnabled(testModeEnabled)
        }
    }

    /**
     * Set the test mode status at runtime.
     */
    open fun setTestMode(enabled: Boolean) {
        // Left blank. Subclass and implement if applicable
    }

    /**
     * getAllProgrammaticAdTypeCapabilities returns this set unless it is overridden.
     */
    abstract val allAdTypeCapabilities: EnumSet<Constants.AdType>

    /**
     * Set the mute ad status once the adapter start has completed.
     */
    fun muteAds(muteAds: Boolean) {
        // The callback ignores the start outcome, so the mute setting is applied after a failed
        // start as well as after a successful one.
        initState.verifiableFuture.addListener(SettableFuture.Listener<Boolean> { _, _ ->
            muteAdsOnStart(muteAds)
        }, executorService)
    }

    abstract fun muteAdsOnStart(muteAds: Boolean)

    @StringRes
    open fun getInstanceNameResource(): Int {
        return R.string.fb_ts_network_instance_default
    }

    /**
     * A null configuration, a missing key, and an empty value all count as empty.
     */
    fun isConfigEmpty(keyName: String) = configuration?.getValue(keyName).isNullOrEmpty()

    /**
     * Returns the ad of the machine only while the machine is in one of wantedStates; the ad
     * itself is read under the machine's monitor.
     */
    open fun getCachedAd(
        adType: Constants.AdType,
        networkInstanceId: String,
        placementId: Int?,
        wantedStates: Collection<MachineState>,
    ): CachedAd? {
        return findStateMachine(
            adType,
            networkInstanceId,
            placementId,
            wantedStates,
        )?.let {
            synchronized(it) {
                it.cachedAd
            }
        }
    }

    /**
     * Requires init and an ad in a ready or dirty machine that also reports itself available.
     */
    fun isReady(
        adType: Constants.AdType,
        networkInstanceId: String,
        placementId: Int?,
    ): Boolean {
        return isInitialized && getCachedAd(
            adType,
            networkInstanceId,
            placementId,
            listOf(MachineState.ready, MachineState.dirty)
        )?.isAvailable() == true
    }

    /**
     * Unlike isReady, this returns the cached ad even when it no longer reports itself available.
     */
    internal fun getReadyCachedAd(
        adType: Constants.AdType,
        networkInstanceId: String,
        placementId: Int?,
    ): CachedAd? {
        return if (!isInitialized) {
            null
        } else {
            getCachedAd(
                adType,
                networkInstanceId,
                placementId,
                listOf(MachineState.ready, MachineState.dirty)
            )
        }
    }

    /**
     * Applies transformer to the machine only when its ad is available, and returns null otherwise
     * or before init.
     */
    fun <T> isReadyWithExtraInfo(
        adType: Constants.AdType,
        networkInstanceId: String,
        placementId: Int?,
        transformer: ((machine: FetchStateMachine) -> T),
    ): T? {
        return if (!isInitialized) {
            null
        } else {
            findStateMachine(
                adType,
                networkInstanceId,
                placementId,
                listOf(MachineState.ready, MachineState.dirty)
            )?.takeIf {
                synchronized(it) {
                    it.cachedAd
                }?.isAvailable() == true
            }?.let(transformer)
        }
    }

    /**
     * Check that all the needed activities are available in the manifest
     */
    fun checkActivities(context: Context?): Boolean {
        // Stops at the first activity missing from the manifest; an adapter with no activities
        // passes.
        for (activity in getActivities()) {
            if (!Utils.activityExistsInPackage(context, activity)) {
                Logger.warn(
                    "Activity " + activity + " is missing from your manifest and is required for " +
                        marketingName
                )
                return false
            }
        }
        return true
    }

    /**
     * Reads the lateinit transparency configuration, so it can only be called after init.
     */
    fun isAdTransparencyEnabledFor(adType: Constants.AdType): Boolean {
        return adTransparencyConfiguration.metadata.forNetworkAndFormat(network, adType)
    }

    /**
     * By default a native ad requires every NativeAdAsset entry.
     */
    open val requiredNativeAdAssets: Set<NativeAdAsset> get() = NativeAdAsset.entries.toSet()

    /**
     * Returns the marketing version, or "?" if the adapter is not on board or should handle initialization
     * on its own and that hasn't been completed.
     */
    val marketingVersionSafely: String
        get() = if (isOnBoard() && (shouldWaitForInitCompletion()
                .not() || initState.verifiableFuture.isDone)
        ) {
            // For example, an onboard adapter that does not wait for init reports its version
            // right away, while one that waits reports "?" until its start future has completed.
            marketingVersion
        } else {
            "?"
        }

    /**
     * Negates the "equal or greater" comparison, so an integrated version equal to the minimum
     * yields FALSE and passes both the init and the start checks.
     */
    open fun isIntegratedVersionBelowMinimum(): TriState =
        genericUtils
            .isSemVersionEqualOrGreaterThan(marketingVersionSafely, minimumSupportedVersion)
            .not()

    abstract val minimumSupportedVersion: String

    /**
     * Once the start outcome is known it is returned directly; before that, callers get the future
     * with the start timeout attached.
     */
    fun getTimeoutConstrainedAdapterStartedFuture(): SettableFuture<Boolean> =
        if (initState.verifiableFuture.isDone) {
            initState.verifiableFuture
        } else {
            initState.resultFuture
        }

    open val interceptor: AbstractInterceptor?
        get() = null

    /**
     * Uses the same key format as notifyInstanceUnavailable; registering the same listener twice
     * adds it twice.
     */
    fun addInstanceAvailabilityChange(instanceId: String, adType: Constants.AdType, listener: InstanceAvailabilityListener) {
        instanceListeners
            .getOrPut(instanceId + adType.name) {
                mutableListOf()
            }
            .let { list -> synchronized(list) { list.add(listener) } }
    }

    /**
     * Read by init to decide whether the consent value is pushed to the adapter or read from
     * shared preferences.
     */
    open fun consumeTcStringFromPrefs(): Boolean {
        return network.consumeIabTcString
    }

    /**
     * Returns the instance name only when it is one of the configured aliases. For example, an
     * alias name comes back unchanged, while any other name maps to marketingName.
     */
    fun demandSourceForInstanceName(instanceName: String) =
        if (configuration?.aliases?.contains(instanceName) == true) {
            instanceName
        } else {
            marketingName
        }

    open fun setPersonalizedAdsConsent(consent: Boolean) {
        Logger.debug("Setting personalized ads consent `$consent` for adapter = $canonicalName")
    }

    /**
     * Defaults to every supported ad type.
     */
    open fun getAllProgrammaticAdTypeCapabilities(): EnumSet<Constants.AdType> {
        return allAdTypeCapabilities
    }

    /**
     * Marks each listener registered for this instance and ad type as CONSUMED. Each listener must
     * be an ExchangeFallback2, because the cast throws ClassCastException for any other type.
     */
    private fun notifyInstanceUnavailable(adType: Constants.AdType, networkInstanceId: String) {
        instanceListeners[networkInstanceId + adType.name]
            ?.takeIf {
                it.isNotEmpty()
            }
            ?.let {
                // The list is copied and cleared before iterating, so each listener is notified
                // once, and listeners added during the loop wait for the next event.
                val listeners = synchronized(it) {
                    val copy = ArrayList(it)
                    it.clear()
                    copy
                }
                for (instanceListener in listeners) {
                    Logger.debug("ExchangeFallback - Exchange was asked to show [$networkInstanceId, $adType], let's change it's state")

                    (instanceListener as ExchangeFallback2).state = AuctionState.CONSUMED
                }
            }
    }

    companion object {
        /**
         * Holds at most one adapter per subclass; only successfully constructed instances are
         * stored.
         */
        @VisibleForTesting
        val networkAdapterSingletons = HashMap<Class<*>, NetworkAdapter?>()

        /**
         * Returns the singleton adapter for the given class, creating it via reflection when missing
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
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
            user: IUser,
            placementIdProvider: FetchCacheKeyPlacementIdProvider
        ): T? {
            // An adapter already stored for the class is returned as it is, and the arguments of
            // this call are ignored. Otherwise the class's sixteen-parameter constructor is
            // invoked reflectively and the result is stored.
            return try {
                (networkAdapterSingletons[adapterClass] ?: adapterClass.getConstructor(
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
                    IUser::class.java,
                    FetchCacheKeyPlacementIdProvider::class.java,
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
                    user,
                    placementIdProvider,
                ).also { networkAdapterSingletons[adapterClass] = it }) as T?
            } catch (t: Throwable) {
                // A missing constructor or an exception thrown while constructing is logged and
                // turned into null, and nothing is stored for the class.
                Logger.trace(t)
                null
            }
        }
    }
}
