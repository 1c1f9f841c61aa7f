/*
 * Keeps the current placement map, serves network model views derived from it, and tracks the
 * latest completed request future per ad type and placement. setPlacements replaces the map, which
 * clears the cached network model lists, and announces the change to listeners added through
 * addPlacementsListener. startPlacementRequest launches a PlacementRequest, optionally backed by a
 * shared exchange fallback. For non-banner ad types it records the future in auditResultFutures
 * once the future completes. getAuditResultImmediately, getAuditResultFuture,
 * removeInvalidatedFills and removeCachedPlacement then read or prune that map, so a placement
 * must be requested before its result can be read.
 */
package com.fyber.fairbid.sdk.placements

import com.fyber.fairbid.AnalyticsEventType
import com.fyber.fairbid.ClockedMapStore
import com.fyber.fairbid.DataHolder
import com.fyber.fairbid.EventSendingUtils
import com.fyber.fairbid.ExchangeFallback
import com.fyber.fairbid.ExchangeFallbackListener
import com.fyber.fairbid.ExchangeFallbackRequest
import com.fyber.fairbid.IdUtils
import com.fyber.fairbid.ImpressionsStore
import com.fyber.fairbid.InstallIdProvider
import com.fyber.fairbid.MediationDependencies
import com.fyber.fairbid.MediationEventReporter
import com.fyber.fairbid.OdtIdRequester
import com.fyber.fairbid.PlacementRequest
import com.fyber.fairbid.PlacementRequestResult
import com.fyber.fairbid.PrivacyHandler
import com.fyber.fairbid.ProgrammaticInfoRetriever
import com.fyber.fairbid.RequestStartedListener
import com.fyber.fairbid.WaterfallRequestContext
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils.ClockHelper
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.abstr.FetchCacheKeyPlacementIdProvider
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.session.UserSessionTracker

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

import kotlin.properties.Delegates

/**
 * Besides the placement data, the constructor dependencies are passed on to each PlacementRequest
 * built in startPlacementRequest. exchangeFallbackHandler supplies the shared fallback map and the
 * dependencies used to build an ExchangeFallbackRequest.
 */
class PlacementsHandler internal constructor(
    private val mediationConfig: MediationConfig,
    private val impressionsStore: ImpressionsStore,
    private val executorService: ScheduledExecutorService,
    private val analyticsReporter: MediationEventReporter,
    private val clockHelper: ClockHelper,
    private val fullscreenAdCloseTimestampTracker: ClockedMapStore,
    private val idUtils: IdUtils,
    private val trackingIDsUtils: InstallIdProvider,
    private val privacyHandler: PrivacyHandler,
    private val screenUtils: ScreenUtils,
    private val fetchResultFactory: FetchResult.Factory,
    private val exchangeFallbackHandler: MediationDependencies,
    private val programmaticNetworkInfoRetriever: ProgrammaticInfoRetriever,
    private val odtHandler: OdtIdRequester,
    private val analyticsDataHolder: DataHolder,
    private val user: IUser,
    private val placementIdProvider: FetchCacheKeyPlacementIdProvider
) : IPlacementsHandler {
    /**
     * Completed request futures keyed by Pair(adType, placementId), with at most one future per
     * key, so a newer completed request replaces the older one. startPlacementRequest never stores
     * banner requests here.
     */
    private val auditResultFutures = ConcurrentHashMap<Pair<*, *>, SettableFuture<*>>()
    /**
     * Each setPlacements call sends one PlacementChangeEvent through this stream to every
     * registered listener, on the executor it was registered with.
     */
    private val placementsEvents: EventStream<IPlacementsHandler.PlacementChangeEvent> = EventStream.create()

    // Cached network model lookups are rebuilt after the placements change
    override var placements: Map<Int, Placement> by Delegates.observable(emptyMap()) { _, _, _ ->
        cachedNetworkModels = null
        networkModelsByName = null
    }
        /**
         * Only setPlacements assigns the map, so every change also emits an event and resets both
         * caches.
         */
        private set
    /**
     * Flat list of every network model across all placements and their ad units. It stays null
     * until the list is first built after a placement change.
     */
    internal var cachedNetworkModels: List<NetworkModel>? = null
    /**
     * Network models grouped by name, built from getAllNetworkModels; null means the map must be
     * rebuilt.
     */
    internal var networkModelsByName: Map<String, List<NetworkModel>>? = null

    override fun setPlacements(placements: Map<Int, Placement>, allVariants: Boolean) {
        this.placements = placements
        // The event carries the newly set map together with the allVariants flag the caller
        // supplied.
        placementsEvents.sendEvent(
            IPlacementsHandler.PlacementChangeEvent(this.placements, allVariants)
        )
    }

    override fun getPlacementForId(placementId: Int): Placement {
        // An unknown id yields the shared DUMMY_PLACEMENT rather than null, so callers always get
        // a Placement. startPlacementRequest compares against it to skip the exchange fallback.
        return placements[placementId]
            ?: Placement.DUMMY_PLACEMENT.also {
                Logger.debug("Could not find placement with id \"$placementId\"")
            }
    }

    override fun getAllNetworkModels(): List<NetworkModel> {
        // The cached list is returned until a new placements map is set. Duplicates are kept, so a
        // model listed by two ad units appears twice.
        cachedNetworkModels?.let { return it }
        val networks = mutableListOf<NetworkModel>()

        placements.forEach { (_, placement) ->
            val placementNetworks =
                placement.adUnits.flatMap { it.networkModels }
            networks += placementNetworks
        }
        cachedNetworkModels = networks
        return networks
    }

    override fun getNetworkModelsByName(): Map<String, List<NetworkModel>> {
        networkModelsByName?.let { return it }
        val networkMap = LinkedHashMap<String, ArrayList<NetworkModel>>()

        // Models are grouped in first-seen order: models A(x), B(y), A(z) become {A: [x, z], B:
        // [y]}.
        for (networkModel in getAllNetworkModels()) {
            val name = networkModel.name
            networkMap.getOrPut(name) { ArrayList() }.add(networkModel)
        }
        networkModelsByName = networkMap
        return networkMap
    }

    override fun isInstanceProgrammatic(networkModelName: String, instanceId: String): Boolean {
        // Returns false when no model has that name or none of them has the instanceId; the first
        // match by instanceId decides.
        return getNetworkModelsByName()[networkModelName]?.find {
            it.instanceId == instanceId
        }?.isProgrammatic ?: false
    }

    override fun getAuditResultImmediately(
        adType: AdType,
        placementId: Int
    ): PlacementRequestResult? {
        // While the config has not loaded, null is returned without looking at stored results.
        if (!mediationConfig.isLoaded) {
            Logger.debug("PlacementsHandler - getAuditResultImmediately ($adType, $placementId) - the config is still being requested, not available")
            return null
        }

        // Never blocks: only a future that is already done is read, so get() returns at once. Null
        // covers a missing, pending or failed result alike.
        val localCopyResultFuture = getAuditResultFuture(placementId, adType)

        if (localCopyResultFuture === null) {
            Logger.debug("PlacementsHandler - getAuditResultImmediately ($adType, $placementId) - the placement $placementId must be fetched first")
        } else if (!localCopyResultFuture.isDone) {
            Logger.debug("PlacementsHandler - getAuditResultImmediately ($adType, $placementId) - waterfall auditing is not completed yet")
        } else {
            try {
                return localCopyResultFuture.get() as PlacementRequestResult?
            } catch (e: Exception) {
                Logger.debug("PlacementsHandler - getAuditResultImmediately ($adType, $placementId) - exception getting audit result, not available")
            }
        }

        return null
    }

    override fun removeInvalidatedFills(adType: AdType): Set<Int> {
        val invalidatedPlacements: MutableSet<Int> = HashSet()

        // filter copies the matching entries into a new map, so removeCachedPlacement can delete
        // from auditResultFutures while this loop runs.
        val filteredAuditResultFutures =
            auditResultFutures.filter {
                it.key.first == adType
            }

        for ((key, value) in filteredAuditResultFutures) {
            // Pending futures are skipped; only finished results are checked.
            if (value.isDone) {
                try {
                    val resultContext =
                        value.get() as PlacementRequestResult
                    val networkResult =
                        resultContext.networkResult ?: continue

                    val networkAdapter = networkResult.networkAdapter
                    val networkModel = networkResult.networkModel
                    val placement = resultContext.placement
                    // A fill stays while its adapter reports the instance ready, using the
                    // placement id chosen for shared instances. A missing adapter counts as not
                    // ready, so the fill is invalidated.
                    if (networkAdapter
                            ?.isReady(
                                networkModel.adapterName,
                                networkModel.instanceId,
                                placementIdProvider.placementIdForSharedInstances(networkModel, placement.id)
                            ) == true) {
                        continue
                    }
                    val id = placement.id

                    // Removing the stored future makes getAuditResultImmediately return null for
                    // this placement until it is requested again.
                    removeCachedPlacement(id, placement.adType)
                    invalidatedPlacements.add(id)
                } catch (e: ExecutionException) {
                    Logger.debug(
                        "There was an issue retrieving this audit result: AdType: %s - placement id: %s",
                        adType,
                        key.second
                    )
                } catch (e: InterruptedException) {
                    Logger.debug(
                        "There was an issue retrieving this audit result: AdType: %s - placement id: %s",
                        adType,
                        key.second
                    )
                }
            }
        }

        // Holds the ids of placements whose fills were dropped; it is empty when nothing was
        // invalidated.
        return invalidatedPlacements
    }

    override fun startPlacementRequest(
        placementId: Int,
        adType: AdType,
        mediationRequest: MediationRequest,
        userSessionTracker: UserSessionTracker,
        adapterPool: AdapterPool,
        onRequestStarted: RequestStartedListener
    ): SettableFuture<PlacementRequestResult> {
        val placement = getPlacementForId(placementId)
        // A zero or negative ad unit id selects the placement's default ad unit. So does an id for
        // which getAdUnitWithId returns null.
        val adUnitId =
            mediationRequest.adUnitId.takeIf { it > 0 }
        val adUnit = adUnitId?.let { placement.getAdUnitWithId(it) }
            ?: placement.defaultAdUnit

        // The auditResultFutures key uses the adType argument, while the fallback key below uses
        // the placement's own adType.
        val pair = Pair(adType, placementId)

        // One exchange fallback is shared per placement; banners, the dummy placement and test suite requests get none
        val dependencies = exchangeFallbackHandler
        val fallbackFill: ExchangeFallback =
            if (placement.adType != AdType.BANNER
                && placement != Placement.DUMMY_PLACEMENT
                && !mediationRequest.isTestSuiteRequest
                && placement.canFallbackToExchange()
            ) {
                // An existing fallback for this key is reused. A new one is stored in the shared
                // map and gets an ExchangeFallbackListener bound to the same key.
                val fallbackKey = Pair(placement.adType, placement.id)
                dependencies.requestMap[fallbackKey]
                    ?: ExchangeFallbackRequest(
                        placement,
                        adUnit,
                        dependencies.mediationConfig,
                        mediationRequest,
                        dependencies.clockHelper,
                        dependencies.analyticsReporter,
                        dependencies.adapterPool,
                        dependencies.executorService,
                        dependencies.idUtils,
                        dependencies.trackingIDsUtils,
                        dependencies.privacyHandler,
                        dependencies.screenUtils,
                        userSessionTracker,
                        dependencies.fetchResultFactory,
                        dependencies.odtHandler,
                        dependencies.analyticsDataHolder,
                        dependencies.user,
                        placementIdProvider
                    ).also {
                        dependencies.requestMap[fallbackKey] = it
                        it.stateListeners.add(ExchangeFallbackListener(dependencies, fallbackKey))
                    }
            } else {
                MediationDependencies.sharedInstance
            }

        // start returns the future that completes with this request's PlacementRequestResult. The
        // caller receives it whether or not it is later stored.
        val requestContextFuture = PlacementRequest(
            placement,
            adUnit,
            mediationConfig,
            mediationRequest,
            clockHelper,
            analyticsReporter,
            adapterPool,
            impressionsStore,
            executorService,
            fullscreenAdCloseTimestampTracker,
            idUtils,
            trackingIDsUtils,
            privacyHandler,
            screenUtils,
            userSessionTracker,
            fetchResultFactory,
            fallbackFill,
            odtHandler,
            analyticsDataHolder,
            user,
            placementIdProvider
        ).start(
            onRequestStarted,
            adType,
            this,
            programmaticNetworkInfoRetriever
        )

        if (adType != AdType.BANNER) {
            // Only the latest fill is kept per placement; a replaced successful fill is reported as discarded
            requestContextFuture.addListener(SettableFuture.Listener<PlacementRequestResult> { result, _ ->
                if (requestContextFuture != auditResultFutures[pair]
                    && (!mediationRequest.isFallbackFillReplacer || result != null && result.isFetchSuccessful)
                ) {
                    // This runs only when the completed future is not already stored, and for
                    // fallback-fill replacer requests only when the fetch succeeded. The
                    // previously stored future is then removed even if the new result is null.
                    val previousAudit = auditResultFutures.remove(pair)
                    if (previousAudit != null) {
                        var previousWaterfallCtx: PlacementRequestResult? = null
                        try {
                            // A previous future that is still pending is dropped without being
                            // read or reported.
                            previousWaterfallCtx = if (previousAudit.isDone) {
                                previousAudit.get() as PlacementRequestResult?
                            } else {
                                null
                            }
                        } catch (e: Exception) {
                            Logger.debug("Unexpected problem happened - $e")
                        }

                        // Only a successful previous fill is reported as FILL_DISCARDED.
                        if (previousWaterfallCtx != null && previousWaterfallCtx.isFetchSuccessful) {
                            val reporter = analyticsReporter
                            // Age of the discarded fill: a fill stamped at 10,000 ms and replaced
                            // at 70,000 ms gives 60,000.
                            val age = reporter.clockHelper.currentTimeMillis - previousWaterfallCtx.timestampMillis
                            val event = reporter.applyAutoRequestFlag(
                                reporter.eventFactory.createEvent(AnalyticsEventType.FILL_DISCARDED),
                                previousWaterfallCtx.placement.adType,
                                previousWaterfallCtx.placement.id
                            )
                            MediationEventReporter.applyRequestResult(event, previousWaterfallCtx)
                            event.params["age"] = age
                            val fallbackInfo = (previousWaterfallCtx as WaterfallRequestContext).fetchState
                            if (fallbackInfo != null) {
                                event.params["fallback"] = fallbackInfo.fallback
                                event.params["fallback_name"] = fallbackInfo.fallbackName
                                // fallback_reason is null when the fallback info carries no
                                // reason.
                                event.params["fallback_reason"] = fallbackInfo.fallbackReason?.description
                            }
                            event.consentInfo = reporter.privacyParamsFactory.consentInfo
                            EventSendingUtils.send(reporter.eventSender, event, "event", event, false)
                        }
                    }

                    // A null result leaves the key empty, so the placement reads as not fetched
                    // afterwards.
                    if (result != null) {
                        auditResultFutures[pair] = requestContextFuture
                    }
                }
            }, executorService)
        }

        // Banner futures are returned to the caller but never tracked in auditResultFutures.
        return requestContextFuture
    }

    override fun getAuditResultFuture(
        placementId: Int,
        adType: AdType
    ): SettableFuture<PlacementRequestResult>? {
        // Returns the stored future whether or not it is done, or null when none was stored for
        // this pair.
        return auditResultFutures[Pair(adType, placementId)] as SettableFuture<PlacementRequestResult>?
    }

    override fun removeCachedPlacement(
        placementId: Int,
        adType: AdType
    ): SettableFuture<PlacementRequestResult>? {
        // Removes and returns the stored future, or returns null if none was stored.
        return auditResultFutures.remove(Pair(adType, placementId)) as SettableFuture<PlacementRequestResult>?
    }

    override fun toString(): String {
        return "PlacementsHandler{" +
            "placements=" + placements +
            '}'
    }

    override fun addPlacementsListener(
        executor: ExecutorService,
        listener: EventStream.EventListener<IPlacementsHandler.PlacementChangeEvent>
    ) {
        placementsEvents.addListener(listener, executor)
    }

    override fun removePlacementsListener(
        listener: EventStream.EventListener<IPlacementsHandler.PlacementChangeEvent>
    ) {
        placementsEvents.removeListener(listener)
    }

    companion object {
        const val TAG = "PlacementsHandler"
    }
}
