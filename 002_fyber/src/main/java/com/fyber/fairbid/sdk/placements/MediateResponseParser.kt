/*
 * Turns a JSON configuration response into SDK settings, per-network configurations, placements,
 * adapter configurations and exchange data, then runs ad requests for those placements and caches
 * their outcomes. A request enters through startWaterfallAudit. It checks the placement and its
 * caps and may reuse a cached fill still inside its cooldown. Otherwise it builds a Waterfall
 * whose results flow to onWaterfallComplete, then runAuction and, when the ad unit has a
 * marketplace URL, an AuctionAgent whose outcome onAuctionResult merges with the mediation winner.
 * Completed results live in auditResultFutures, keyed by ad type and placement id; listeners on
 * the executor service share that map, and handleFillReplacement, removeInvalidatedFills and
 * removeCachedPlacement prune it. The constructor calls parseResponse, which must run before any
 * getter or refreshModel, since those read the lateinit fields it fills.
 */
package com.fyber.fairbid.sdk.placements

import android.text.TextUtils
import android.util.Pair
import androidx.annotation.NonNull
import androidx.annotation.Nullable
import com.fyber.fairbid.AdUnit
import com.fyber.fairbid.AdUnitCap
import com.fyber.fairbid.AuctionAgent
import com.fyber.fairbid.BannerConfiguration
import com.fyber.fairbid.Callback
import com.fyber.fairbid.CapTracker
import com.fyber.fairbid.ConfigurationSection
import com.fyber.fairbid.EventReporter
import com.fyber.fairbid.EventType
import com.fyber.fairbid.EventsConfiguration
import com.fyber.fairbid.FullscreenConfiguration
import com.fyber.fairbid.FutureUtils
import com.fyber.fairbid.NetworkConfiguration
import com.fyber.fairbid.NetworkConfigurations
import com.fyber.fairbid.NetworkInstanceIds
import com.fyber.fairbid.SdkConfiguration
import com.fyber.fairbid.UserSessionsConfiguration
import com.fyber.fairbid.Waterfall
import com.fyber.fairbid.common.concurrency.PauseSignal
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.request.MediationRequest
import org.json.JSONObject
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ScheduledExecutorService

/**
 * Construction parses the given JSON right away, so every lateinit field below is set by the time
 * the constructor returns, unless parsing throws.
 */
class MediateResponseParser(
    @NonNull jsonObject: JSONObject,
    adapterPool: AdapterPool,
    capTracker: CapTracker,
    executorService: ScheduledExecutorService,
    contextReference: ContextReference,
    settings: Utils.ClockHelper
) {
    /**
     * Latest completed audit future per (ad type, placement id) pair. Only handleFillReplacement
     * writes entries, after a future completes; removeCachedPlacement and removeInvalidatedFills
     * drop them. A concurrent map is used because those listeners run on executorService while
     * callers may read it from other threads.
     */
    private val auditResultFutures =
        ConcurrentHashMap<Pair<Constants.AdType, Int>, SettableFuture<WaterfallAuditResult>>()
    private val capTracker: CapTracker
    private val adapterPool: AdapterPool
    private val executorService: ScheduledExecutorService
    private val contextReference: ContextReference
    private val settings: Utils.ClockHelper
    /**
     * Filled by parseResponse only; refreshModel leaves it untouched, so it keeps describing the
     * networks of the last full parse.
     */
    private lateinit var adapterConfigurations: List<AdapterConfiguration>
    /**
     * Replaced by both parseResponse and refreshModel; lookups for ids absent here fall back to
     * Placement.DUMMY_PLACEMENT.
     */
    private lateinit var placements: Map<Int, Placement>
    private lateinit var exchangeData: Map<String, Any>
    /**
     * Stays null when the response has no report_active_user_url entry, because it is read with
     * optString and a null fallback.
     */
    private var reportActiveUserUrl: String? = null
    /**
     * Reused by refreshModel to parse new placements, so refreshModel depends on an earlier
     * parseResponse having set this and networkConfigurations.
     */
    private lateinit var sdkConfiguration: SdkConfiguration
    /**
     * Maps each network name to its configuration; each one falls back to sdkConfiguration unless
     * setFallbackConfiguration threw.
     */
    private lateinit var networkConfigurations: NetworkConfigurations

    init {
        this.executorService = executorService
        this.adapterPool = adapterPool
        this.capTracker = capTracker
        this.contextReference = contextReference
        this.settings = settings
        // Runs last, after the assignments above, because parsing calls hasProgrammaticAdapter,
        // which reads adapterPool.
        parseResponse(jsonObject)
    }

    /**
     * Never returns null: an unknown id yields the shared Placement.DUMMY_PLACEMENT, which
     * startWaterfallAudit then recognises and rejects.
     */
    @NonNull
    fun getPlacementForId(id: Int): Placement =
        placements[id] ?: run {
            Logger.debug("Could not find placement with id \"$id\"")
            Placement.DUMMY_PLACEMENT
        }

    /**
     * Removes the completed futures of the given ad type whose fill is no longer ready.
     *
     * @param type the [Constants.AdType] of the placements to check
     * @return a [Set] of ids from the placements whose fills were removed
     */
    @NonNull
    fun removeInvalidatedFills(@NonNull type: Constants.AdType): MutableSet<Int> {
        val idsToEvictFromCache = mutableSetOf<Int>()

        // Kotlin's Map.filter copies the matching entries into a new map, so removeCachedPlacement
        // can delete from auditResultFutures inside the loop below without disturbing this
        // iteration; futures still pending are left alone.
        val adTypeToFutureMap = auditResultFutures.filter { entry ->
            val future = entry.value
            val key = entry.key
            key.first == type && future.isDone
        }

        adTypeToFutureMap.forEach { entry ->
            val future = entry.value
            val key = entry.key

            try {
                val waterfallAuditResult = future.get()
                // An error takes precedence over a fill, so a result that carries both counts as
                // ERROR and is never checked or evicted here.
                val state = when {
                    waterfallAuditResult.error != null -> WaterfallAuditResult.FillState.ERROR
                    waterfallAuditResult.fillResult != null -> WaterfallAuditResult.FillState.FILL
                    else -> WaterfallAuditResult.FillState.NO_FILL
                }

                if (state == WaterfallAuditResult.FillState.FILL) {
                    val fillResult = waterfallAuditResult.fillResult
                    val networkAdapter = fillResult.networkAdapter
                    val networkModel = fillResult.networkModel
                    val adType = waterfallAuditResult.placement.adType

                    // Only fills are re-checked. The adapter is asked, with the network model's ad
                    // type and placement id, whether the loaded ad is still ready; a no-fill or
                    // error result stays cached.
                    if (!networkAdapter.isReady(
                            networkModel.adType,
                            networkModel.placementId
                        )
                    ) {
                        val placementId = waterfallAuditResult.placement.id
                        // Eviction drops the key from auditResultFutures, so the next
                        // startWaterfallAudit for this id finds no cached fill and runs a new
                        // waterfall.
                        removeCachedPlacement(
                            placementId,
                            adType
                        )
                        idsToEvictFromCache.add(placementId)
                    }
                }
            } catch (e: ExecutionException) {
                // A failed or interrupted get only logs; the entry stays in the map and its id is
                // not returned.
                Logger.debug(
                    "There was an issue retrieving this audit result: AdType: %s - placement id: %s",
                    type, key.second
                )
            } catch (e: InterruptedException) {
                Logger.debug(
                    "There was an issue retrieving this audit result: AdType: %s - placement id: %s",
                    type, key.second
                )
            }
        }

        // Empty when nothing of this type has completed or every completed fill is still ready.
        return idsToEvictFromCache
    }

    /**
     * Returns a future for one ad request's outcome: a cached fill still within its cooldown, a
     * future already completed for a rejected request, or one that completes after the waterfall
     * and any auction finish. Every future created here, accepted or rejected, goes to
     * handleFillReplacement on completion; a cached future returned early does not.
     */
    @NonNull
    fun startWaterfallAudit(
        id: Int,
        @NonNull type: Constants.AdType,
        @NonNull mediationRequest: MediationRequest,
        signal: PauseSignal?,
        @NonNull onAdRequested: Callback<Int, Void?>
    ): SettableFuture<WaterfallAuditResult> {
        val auditResultFuture = SettableFuture.create<WaterfallAuditResult>()
        val placement = getPlacementForId(id)
        val requestedPlacement = getPlacementForId(id)
        val defaultAdUnit = requestedPlacement.defaultAdUnit

        // Checks run in this order and the first match wins, e.g. a capped placement requested
        // with the wrong ad type logs only the cap message.
        val isRequestAllowed = when {
            requestedPlacement == Placement.DUMMY_PLACEMENT -> {
                Logger.debug(
                    "MediateResponseParser - The requested placement does not exist"
                )
                false
            }
            requestedPlacement.isCapped(capTracker) -> {
                Logger.debug(
                    "MediateResponseParser - Ad fetch not allowed " +
                            "for placement: \"${requestedPlacement.name}\" - id: \"$id\""
                )
                false
            }
            type !== requestedPlacement.adType -> {
                Logger.debug(
                    "MediateResponseParser - The placement type \"${requestedPlacement.adType}\" " +
                            "does not match the requested ad type \"$type\""
                )
                false
            }
            defaultAdUnit === AdUnit.EMPTY -> {
                Logger.debug(
                    "MediateResponseParser - There are no ad units " +
                            "configured within the requested placement"
                )
                false
            }
            // A single capped entry among the default ad unit's caps is enough to block the
            // request.
            defaultAdUnit.caps.any { (it as AdUnitCap).isCapped(defaultAdUnit.id, capTracker) } -> {
                Logger.debug(
                    "MediateResponseParser - Ad fetch not allowed " +
                            "for ad unit: \"${defaultAdUnit.name}\""
                )
                false
            }
            else -> true
        }

        if (isRequestAllowed) {
            // The callback fires for every allowed request, before the cache lookup, so a request
            // answered from the cooldown cache is still reported as requested.
            onAdRequested.call(id)

            // Banner requests bypass the cache and always run a new waterfall;
            // handleFillReplacement also never stores banner futures.
            if (type != Constants.AdType.BANNER) {
                var cachedFuture = getAuditResultFuture(id, type)
                // lastAuditResult is null when nothing is cached for this id and type, which sends
                // the request down the else branch to a fresh waterfall.
                val lastAuditResult = cachedFuture?.let { FutureUtils.getOrDefault(it, null) }
                if (lastAuditResult != null && lastAuditResult.hasFill()) {
                    Logger.debug(
                        String.format(
                            Locale.ENGLISH,
                            "Placement %d for ad type %s has been requested " +
                                    "before and has a fill.\n" +
                                    "Checking for cooldown period...",
                            id, type
                        )
                    )
                    val currentTimeMillis = System.currentTimeMillis()
                    // The cooldown is read in seconds from the cached result's own default ad
                    // unit, with 120 passed as the default.
                    val cooldownTimeConfigurationParameter =
                        lastAuditResult.placement
                            .defaultAdUnit
                            .configuration
                            .get(
                                "fill_cooldown_time",
                                120
                            )
                            .toInt()
                            .toLong()

                    Logger.debug(
                        String.format(
                            Locale.ENGLISH,
                            "Cooldown time = %d s",
                            cooldownTimeConfigurationParameter
                        )
                    )
                    // Inclusive window check in milliseconds: with fillTimestamp 1,000,000 and a
                    // 120 s cooldown, the cached future is reused up to 1,120,000 and a new
                    // waterfall runs from 1,120,001.
                    if (currentTimeMillis <= lastAuditResult.fillTimestamp + cooldownTimeConfigurationParameter * 1000L) {
                        Logger.debug("Cooldown period is still valid - returning existing fill.")
                        val eventReporter = EventReporter.getInstance()
                        val age = System.currentTimeMillis() - lastAuditResult.fillTimestamp
                        val event = eventReporter.withAuditResult(
                            eventReporter.eventFactory.create(EventType.FILL_COOLDOWN),
                            lastAuditResult
                        )
                        // age is milliseconds since the cached fill, e.g. 45,000 when the fill is
                        // 45 s old; the event also carries the cooldown that was applied.
                        event.params.put("age", age)
                        event.params.put(
                            "fill_cooldown_time",
                            lastAuditResult.placement.defaultAdUnit.configuration
                                .get("fill_cooldown_time", 120).toInt().toLong()
                        )
                        eventReporter.eventSender.send(event)
                    } else {
                        Logger.debug("Cooldown period has expired - proceeding with the request.")
                        // Clearing the reference makes the check below fall through to a new
                        // waterfall.
                        cachedFuture = null
                    }
                } else {
                    cachedFuture = null
                }
                if (cachedFuture != null) {
                    // Returns the very future already in the cache, skipping the listener
                    // registration at the end of this method.
                    return cachedFuture
                }
            }

            // Seconds to milliseconds, e.g. a base delay of 3 becomes 3000.
            val baseDelay = placement.defaultAdUnit.getBaseDelaySeconds() * 1000
            val builder = Waterfall.Builder(placement, adapterPool, capTracker)
            builder.baseDelay = baseDelay
            builder.mediationRequest = mediationRequest
            builder.settings = settings

            // Only the first ad unit's network models feed the waterfall. Non-programmatic models
            // go to networkList; programmatic ones are kept only when hasProgrammaticAdapter
            // accepts them, the same test parseResponse uses for programmatic instance ids.
            val networkList = mutableListOf<NetworkModel>()
            val programmaticList = mutableListOf<NetworkModel>()
            // Go through the list of network models and add them
            // to their respective lists
            (placement.adUnits[0] as AdUnit).networkModels.forEach { model ->
                val isProgrammatic = model.isProgrammatic()
                if (!isProgrammatic) {
                    networkList.add(model)
                } else if (isProgrammatic) {
                    // Models dropped here never reach the waterfall, so they cannot win this
                    // request.
                    if (hasProgrammaticAdapter(model)) {
                        programmaticList.add(model)
                    } else {
                        Logger.debug(
                            "Programmatic implementation for \"" +
                                    model.getName() + "\" missing - " +
                                    "filtering it from the programmatic bucket..."
                        )
                    }
                } else {
                    Logger.debug(
                        "MediateResponseParser - The parsed network is neither mediation nor programmatic - " +
                                model.getName()
                    )
                }
            }
            builder.networkModels = networkList
            builder.programmaticNetworkModels = programmaticList

            val waterfall = Waterfall(builder)
            Logger.debug(describeWaterfall(placement, waterfall))

            // With at least one programmatic model, the first one is evaluated straight away after
            // notifyProgrammaticNetworksOfTimeoutUnlessWaterfallEnds is called; with none, the
            // waterfall runs on its own.
            when {
                waterfall.pmnIterator.hasNext() -> {
                    waterfall.notifyProgrammaticNetworksOfTimeoutUnlessWaterfallEnds()
                    waterfall.evaluateProgrammaticNetwork(waterfall.pmnIterator.next())
                }
                else -> waterfall.run()
            }

            // Runs on executorService once the waterfall's results are in, moving the request on
            // to runAuction or to an empty result.
            waterfall.resultsFuture.addListener(
                SettableFuture.Listener { t, throwable ->
                    onWaterfallComplete(
                        waterfall,
                        placement,
                        signal,
                        auditResultFuture,
                        mediationRequest,
                        t,
                        throwable
                    )
                },
                executorService
            )
        } else {
            // Rejected requests complete at once, and no ad request fill or no-fill event is sent
            // for them, since only runAuction registers that reporting.
            auditResultFuture.set(
                WaterfallAuditResult(
                    placement,
                    mediationRequest
                )
            )
        }

        // Registered on both paths, so even a rejected result replaces the cached entry for this
        // key once it completes, banners excepted.
        auditResultFuture.addListener(
            SettableFuture.Listener { t, throwable ->
                handleFillReplacement(type, id, auditResultFuture, t, throwable)
            },
            executorService
        )
        return auditResultFuture
    }

    /**
     * Any non-null result list goes to the auction. A null list, with or without a throwable,
     * counts as a failure and completes the caller's future with an empty result, so it never
     * stays pending.
     */
    private fun onWaterfallComplete(
        waterfall: Waterfall,
        placement: Placement,
        signal: PauseSignal?,
        auditResultFuture: SettableFuture<WaterfallAuditResult>,
        mediationRequest: MediationRequest,
        t: List<NetworkResult>?,
        throwable: Throwable?,
    ) {
        when {
            t != null -> {
                val waterfallResult =
                    runAuction(waterfall, placement, t, signal)

                Logger.debug(describeWaterfall(placement, waterfall))

                // The forwarding listener passes the auction's outcome on to auditResultFuture,
                // the future held by the caller of startWaterfallAudit.
                waterfallResult.addListener(
                    FutureUtils.ForwardingListener(auditResultFuture, waterfallResult),
                    executorService
                )
            }
            else -> {
                Logger.error("MediateResponseParser - Error while evaluating the networks within the waterfall", throwable)
                auditResultFuture.set(
                    WaterfallAuditResult(
                        placement,
                        mediationRequest
                    )
                )
            }
        }
    }

    /**
     * Keys are android.util.Pair values compared by content in the order (type, id); returns null
     * when no completed audit is stored for that pair.
     */
    @Nullable
    fun getAuditResultFuture(id: Int, type: Constants.AdType):
            SettableFuture<WaterfallAuditResult>? =
        auditResultFutures[Pair.create(type, id)]


    /**
     * Runs when a future from startWaterfallAudit completes. The old entry is removed first; a
     * successful non-banner result is then stored in its place, while a failed one (t null) or a
     * banner leaves the key empty. If the replaced result had a fill, a FILL_DISCARDED event
     * records how old that fill was.
     */
    private fun handleFillReplacement(type: Constants.AdType,
                                      id: Int,
                                      auditResultFuture: SettableFuture<WaterfallAuditResult>,
                                      t: WaterfallAuditResult?,
                                      throwable: Throwable?) {
        val key = Pair.create(type, id)
        val resultFuture = auditResultFutures.remove(key)

        if (t != null && type !== Constants.AdType.BANNER) {
            auditResultFutures[key] = auditResultFuture
            if (resultFuture != null) {
                try {
                    // Only this listener stores futures, and only completed ones, so this get
                    // reads a value that is already there.
                    val waterfallAuditResult = resultFuture.get()
                    if (waterfallAuditResult.hasFill()) {
                        val eventReporter = EventReporter.getInstance()
                        // age in milliseconds since the discarded fill, e.g. a current time of
                        // 200,000 and fillTimestamp 150,000 give 50,000.
                        val age = System.currentTimeMillis() - waterfallAuditResult.fillTimestamp
                        val event = eventReporter.withAuditResult(
                            eventReporter.eventFactory.create(EventType.FILL_DISCARDED),
                            waterfallAuditResult
                        )
                        event.params.put("age", age)
                        eventReporter.eventSender.send(event)
                    }
                } catch (e: Exception) {
                    // A failure while reading the old result only logs; the new future has already
                    // been stored above.
                    Logger.error("Unexpected problem happened", e)
                }
            }
        }
    }

    /**
     * runAuction's listener calls this with the shared auditResult as t, so the reported outcome
     * is whatever onAuctionResult or the no-auction path left in it. Latency is measured from the
     * request's start, e.g. started at 10,000 and reported at 10,350 gives 350; tta is the ad
     * unit's base delay in seconds.
     */
    private fun reportAdRequestResult(t: WaterfallAuditResult,
                                      waterfallAuditResult: WaterfallAuditResult?,
                                      throwable: Throwable?) {
        if (t.hasFill()) {
            val eventReporter = EventReporter.getInstance()
            val latency = System.currentTimeMillis() - t.mediationRequest.getTimeStartedAt()
            val event = eventReporter.withAuditResult(
                eventReporter.eventFactory.create(EventType.AD_REQUEST_FILL),
                t
            )
            event.params.put("latency", latency)
            event.params.put("tta", t.placement.defaultAdUnit.getBaseDelaySeconds())
            // Only fills carry fill details; the no-fill event below has latency and tta alone.
            event.fillDetails = eventReporter.createFillDetails(t.fillData)
            eventReporter.eventSender.send(event)
        } else {
            val eventReporter = EventReporter.getInstance()
            val latency = System.currentTimeMillis() - t.mediationRequest.getTimeStartedAt()
            val event = eventReporter.withAuditResult(
                eventReporter.eventFactory.create(EventType.AD_REQUEST_NO_FILL),
                t
            )
            event.params.put("latency", latency)
            event.params.put("tta", t.placement.defaultAdUnit.getBaseDelaySeconds())
            eventReporter.eventSender.send(event)
        }
    }

    fun getAdapterConfigurations(): List<AdapterConfiguration> {
        return adapterConfigurations
    }

    @JvmName("getPlacements")
    fun getPlacements(): Map<Int, Placement> {
        return placements
    }

    fun getExchangeData(): Map<String, Any> {
        return exchangeData
    }

    @Nullable
    fun getReportActiveUserUrl(): String? {
        return reportActiveUserUrl
    }

    /**
     * Relies on parseResponse having stored a UserSessionsConfiguration under user_sessions. It
     * does so on every parse, even when the section is missing, and 1800 is passed as the default
     * for background_timeout.
     */
    @JvmName("getSessionBackgroundTimeout")
    fun getSessionBackgroundTimeout(): Long {
        return (sdkConfiguration.get("user_sessions", null) as UserSessionsConfiguration).run {
            get("background_timeout", 1800).toInt()
        }.toLong()
    }

    /**
     * Replaces placements, exchange data and the active-user URL using the configurations from the
     * last parseResponse. Adapter, SDK and network configurations and the cached audit futures are
     * kept, so cached entries for an id survive a refresh.
     */
    fun refreshModel(@NonNull fetchResult: JSONObject) {
        placements =
            Placement.fromJsonArray(
                fetchResult.optJSONArray("placements"),
                sdkConfiguration,
                networkConfigurations
            )

        exchangeData =
            Utils.createMapFromJsonObject(
                fetchResult.optJSONObject("exchange_data"))

        reportActiveUserUrl =
            fetchResult.optString("report_active_user_url", null)
    }

    @JvmName("getSDKConfiguration")
    fun getSDKConfiguration(): SdkConfiguration {
        return sdkConfiguration
    }

    /**
     * sdkConfiguration and networkConfigurations are left out of this text.
     */
    override fun toString(): String {
        return "MediateResponseParser{" +
                "adapterConfigurations=" + adapterConfigurations +
                ", placements=" + placements +
                ", exchangeData=" + exchangeData +
                ", reportActiveUserUrl='" + reportActiveUserUrl + '\'' +
                '}'
    }

    /**
     * Order matters: SDK sections are built first, network configurations then fall back to them,
     * placements are parsed with both, and the instance ids collected from placements feed the
     * adapter configurations. A missing sdk_configuration object is replaced by an empty one, so
     * every section is still created, from null inputs.
     */
    fun parseResponse(@NonNull fetchResult: JSONObject) {
        val sdkConfigObj = fetchResult.optJSONObject("sdk_configuration")
        sdkConfiguration = SdkConfiguration()
        val jsonObject = sdkConfigObj ?: JSONObject()
        val userSessionsObject = jsonObject.optJSONObject("user_sessions")
        val sessions = UserSessionsConfiguration(userSessionsObject)
        sdkConfiguration.values["user_sessions"] = sessions
        // The interstitial and rewarded sections are created even when absent, from a null object.
        jsonObject.optJSONObject("interstitial")
            .let { object2 ->
                FullscreenConfiguration(object2)
            }.apply {
            sdkConfiguration.values["interstitial"] = this
        }
        jsonObject.optJSONObject("rewarded")
            .let { localSdkConfiguration ->
                FullscreenConfiguration(localSdkConfiguration)
            }.apply {
            sdkConfiguration.values["rewarded"] = this
        }
        val bannerObject = jsonObject.optJSONObject("banner")
        val banner = BannerConfiguration(bannerObject)
        // refresh_no_fill_limit is copied in as read; opt yields null when the key is missing.
        if (bannerObject != null) {
            banner.values["refresh_no_fill_limit"] = bannerObject.opt("refresh_no_fill_limit")
        }
        sdkConfiguration.values["banner"] = banner
        val eventsObject = jsonObject.optJSONObject("events")
        val events = EventsConfiguration()
        // Each disabled event id becomes a string key mapped to false, e.g. [4, 9] stores "4" and
        // "9" as false; a non-numeric entry reads as 0 through optInt.
        if (eventsObject != null) {
            events.values["enabled"] = eventsObject.opt("enabled")
            val disabledEvents = eventsObject.optJSONArray("disabled_events")
            if (disabledEvents != null) {
                for (i in 0 until disabledEvents.length()) {
                    events.values[Integer.toString(disabledEvents.optInt(i))] = false
                }
            }
        }
        sdkConfiguration.values["events"] = events

        // Entries that are not objects or that have an empty name are skipped; a repeated name
        // overwrites the earlier configuration.
        val networks = fetchResult.optJSONArray("networks")
        networkConfigurations = NetworkConfigurations(sdkConfiguration)
        if (networks != null) {
            for (i in 0 until networks.length()) {
                val adapterConfig = networks.optJSONObject(i)
                if (adapterConfig != null) {
                    val networkName = adapterConfig.optString("name")
                    if (!TextUtils.isEmpty(networkName)) {
                        val configurationInput = adapterConfig.optJSONObject("configuration")
                        val networkConfiguration = NetworkConfiguration.fromJson(configurationInput)
                        try {
                            networkConfiguration.setFallbackConfiguration(sdkConfiguration)
                        } catch (e: ConfigurationSection.FallbackException) {
                            // Without a fallback the network configuration is still stored, it
                            // just does not fall back to sdkConfiguration.
                            Logger.format("Network %s will not have fallback to SDK configurations", networkName)
                        }
                        networkConfigurations.values[networkName] = networkConfiguration
                    }
                }
            }
        }

        // Must follow the network loop, since placements are built against networkConfigurations.
        placements = Placement.fromJsonArray(
            fetchResult.optJSONArray("placements"),
            sdkConfiguration,
            networkConfigurations
        )
        // Groups every non-empty instance id by network name and placement type, and also records
        // it as programmatic when hasProgrammaticAdapter accepts the model.
        val instanceIdsByNetwork = HashMap<String, NetworkInstanceIds>()
        placements.values.forEach { placement ->
            placement.adUnits.forEach { adUnit ->
                (adUnit as AdUnit).networkModels.forEach { networkModel ->
                    val instanceId = networkModel.placementId
                    if (instanceId.isNotEmpty()) {
                        val instanceIds = instanceIdsByNetwork.getOrPut(networkModel.getName()) { NetworkInstanceIds() }
                        // The ad type's ordinal selects the list the instance id belongs to
                        when (placement.adType.ordinal) {
                            // Ordinal 1 goes to the interstitial list, 2 to rewarded and 3 to
                            // banner; any other ordinal adds the id to none of them, though it can
                            // still land in programmaticIds.
                            1 -> {
                                instanceIds.interstitialIds.add(instanceId)
                            }
                            2 -> {
                                instanceIds.rewardedIds.add(instanceId)
                            }
                            3 -> {
                                instanceIds.bannerIds.add(instanceId)
                            }
                        }

                        if (hasProgrammaticAdapter(networkModel)) {
                            instanceIds.programmaticIds.add(instanceId)
                        }
                    }
                }
            }
        }
        // Built from the raw networks array, which may be null, together with the ids gathered
        // above.
        adapterConfigurations = AdapterConfiguration.fromJsonArray(networks, instanceIdsByNetwork)
        exchangeData = Utils.createMapFromJsonObject(fetchResult.optJSONObject("exchange_data"))
        reportActiveUserUrl = fetchResult.optString("report_active_user_url", null)
    }

    /**
     * Seeds the audit result with the mediation outcome, then either returns it directly or lets
     * an auction refine it. On both paths the reporting listener is attached before the future can
     * be set, so an AD_REQUEST_FILL or AD_REQUEST_NO_FILL event follows.
     */
    @NonNull
    fun runAuction(
        @NonNull waterfall: Waterfall,
        @NonNull placement: Placement,
        @NonNull allResults: List<NetworkResult>,
        signal: PauseSignal?,
    ): SettableFuture<WaterfallAuditResult> {
        val updatedAuditResultFuture = SettableFuture.create<WaterfallAuditResult>()

        val auditResult =
            WaterfallAuditResult(placement, waterfall.mediationRequest).apply {
                allResults.forEach { networkResult ->
                    networkResults.add(networkResult)
                    // Only the first winner counts, e.g. results [A loses, B wins, C wins] make B
                    // both mediationWinner and fillResult, while C stays only in networkResults.
                    if (networkResult.isWinner && mediationWinner == null) {
                        mediationWinner = networkResult
                        fillResult = networkResult
                    }
                }
            }

        val defaultAdUnit = placement.defaultAdUnit

        updatedAuditResultFuture.addListener(
            SettableFuture.Listener { t, throwable -> reportAdRequestResult(auditResult, t, throwable) },
            executorService
        )

        // Without a marketplace URL no auction runs, and the mediation winner, if any, is the
        // final result.
        if (TextUtils.isEmpty(defaultAdUnit.marketplaceUrl)) {
            Logger.debug("MediateResponseParser - Cannot run auction - returning mediation result right away")
            updatedAuditResultFuture.set(auditResult)
            return updatedAuditResultFuture
        }

        // Auction timeout converted from seconds to milliseconds, e.g. 5 becomes 5000.
        val timeout = placement.defaultAdUnit.getAuctionTimeout() * 1000

        val auctionAgent = AuctionAgent(
            false,
            timeout,
            waterfall,
            placement,
            defaultAdUnit,
            exchangeData,
            adapterPool,
            signal,
            executorService,
            contextReference,
            settings
        )
        Logger.debug("MediateResponseParser - AuctionAgent created ($auctionAgent) for placement - ${placement.name}(id: ${placement.id})")

        // The agent starts from the mediation result; onAuctionResult later decides whether the
        // auction's audit replaces that fill.
        val auctionResult = auctionAgent.start(auditResult)
        auctionResult.addListener(
            SettableFuture.Listener { audit, result ->
                onAuctionResult(auctionAgent, auditResult, updatedAuditResultFuture, placement, audit, result)
            },
            executorService
        )

        return updatedAuditResultFuture
    }


    /**
     * Builds a multi-line log text: the placement header, the waterfall's own text, each
     * programmatic model on its own line or None, and the first ad unit's marketplace URL or No
     * URL found.
     */
    @NonNull
    fun describeWaterfall(@NonNull placement: Placement, @NonNull waterfall: Waterfall): String {
        return StringBuilder()
            .append("\n")
            .append("====================================================================")
            .append("\nRequested placement - ")
            .append(placement.name)
            .append(" (id: ")
            .append(placement.id)
            .append(')')
            .append(" with ad type - ")
            .append(placement.adType)
            .append("\n")
            .append("--------------------------------------------------------------------")
            .append(waterfall)
            .let { builder ->
                val proNets = waterfall.programmaticNetworkModels

                builder.append(
                    StringBuilder()
                    .append("\n\t")
                    .append("\nProgrammatic Networks")
                    .append(':')
                    .apply {
                        if (proNets.isEmpty()) {
                            append("\n\t+-- None")
                        } else {
                            proNets.forEach { proNet -> append("\n\t").append(proNet) }
                        }
                    }.toString()
                )
            }.append("\n")
            .append(
                StringBuilder()
                    .append("\nFyber Marketplace URL: ")
                    .apply {
                        if (placement.adUnits.isNotEmpty()) {
                            append((placement.adUnits[0] as AdUnit).marketplaceUrl)
                        } else {
                            append("No URL found")
                        }
                    }
                    .toString()
            )
            .append("\n")
            .append("====================================================================")
            .toString()
    }

    /**
     * Both conditions must hold: the pool's adapter for the model's name is a
     * ProgrammaticNetworkAdapter, and the model itself is programmatic.
     */
    @NonNull
    fun hasProgrammaticAdapter(@NonNull networkModel: NetworkModel): Boolean {
        return adapterPool.getAdapter(
            networkModel.getName(),
            false
        ) is ProgrammaticNetworkAdapter &&
                networkModel.isProgrammatic()
    }

    /**
     * Key order (type, id) matches the keys written by handleFillReplacement; removing a missing
     * key does nothing.
     */
    fun removeCachedPlacement(id: Int, type: Constants.AdType) {
        auditResultFutures.remove(
            Pair.create(type, id)
        )
    }

    /**
     * Static, so it uses only its arguments. It completes updatedAuditResultFuture on every path,
     * either with the auction's fill or after applying the fallback rule below.
     */
    companion object {
        @JvmStatic
        fun onAuctionResult(
            auctionAgent: AuctionAgent,
            auditResult: WaterfallAuditResult,
            updatedAuditResultFuture: SettableFuture<WaterfallAuditResult>,
            placement: Placement,
            audit: NetworkResult?,
            result: Throwable?
        ) {

            // Mark the time this was filled for subsequent reporting.
            auditResult.fillTimestamp = auctionAgent.timestamp

            // By here fillTimestamp already holds the agent's timestamp, even when the auction
            // fails, and the cooldown check and FILL_DISCARDED age later measure from it.
            when {
                audit != null -> {
                    // Only a successful fetch replaces the mediation fill; an unsuccessful audit
                    // falls through to the fallback rule just like a thrown failure.
                    if (audit.fetchResult.isSuccess) {
                        Logger.debug("MediateResponseParser - Auction succeeded - $audit")

                        // Auction filled, let's override the existing audit result
                        auditResult.fillResult = audit
                        // We have a new Audit. Let's return this.
                        updatedAuditResultFuture.set(auditResult)
                        return
                    }

                    Logger.info("MediateResponseParser - Auction did not succeed - Error when loading ad from exchange or PMN.")
                }
                else -> {
                    // A failure with no throwable logs Unknown error.
                    val localizedMessage = if (result != null) result.localizedMessage else "Unknown error"
                    Logger.debug("MediateResponseParser - Auction failed - $localizedMessage")
                }
            }

            Logger.info("MediateResponseParser - Auction - ${if (placement.canFallbackToMediation()) "Falling back to mediation winner." else "No winner (fallback disabled)."}")

            // At this point updatedFill reflects only the mediation winner, since the auction did
            // not set fillResult.
            val updatedFill = auditResult.hasFill()

            // E.g. the auction fails and B won mediation: with fallback, B stays the fill and
            // MEDIATION_FALLBACK is sent; without it, fillResult becomes null, though
            // mediationWinner still names B.
            if (placement.canFallbackToMediation()) {
                // The auction produced no fill, so we'll revert back to the mediation result
                if (updatedFill) {
                    // We have a mediation fill, so we'll revert back to that
                    Logger.info("MediateResponseParser - Auction - Falling back to mediation winner")

                    // Report that we will now use the mediation fill
                    val eventReporter = EventReporter.getInstance()
                    val event = eventReporter.withAuditResult(
                        eventReporter.eventFactory.create(EventType.MEDIATION_FALLBACK),
                        auditResult
                    )
                    eventReporter.eventSender.send(event)
                } else {
                    Logger.info("MediateResponseParser - Auction - 'mediation_fallback' flag is true but there is no TMN fill to fall back to")
                }
            } else {
                Logger.info("MediateResponseParser - Auction - 'mediation_fallback' flag is false: ${if (updatedFill) "discarding TMN fill" else "no TMN fill to be discarded"}")

                // Discard the losing mediation fill
                auditResult.fillResult = null
            }

            // Completing here triggers reportAdRequestResult and, through the forwarding listener,
            // the caller's future.
            updatedAuditResultFuture.set(auditResult)
        }
    }
}
