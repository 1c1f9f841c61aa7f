/*
 * Keeps the current placement map and hands out network-model lookups built from it, caching them
 * until the next placement change. It also starts placement requests and keeps, for each (ad type,
 * placement id) pair, the future of the last request whose result was accepted. When a request
 * starts, an exchange fallback is reused or created per (ad type, placement id) in the shared
 * MediationLoaderContext and passed into a new PlacementRequest. For non-banner requests, a
 * listener on the result future decides in handleFillResult whether that future replaces the
 * stored one, sending a FILL_DISCARDED event for a displaced fill. Later callers read the stored
 * futures without blocking, or drop those whose adapter is no longer ready.
 */
package com.fyber.fairbid.sdk.placements

import com.fyber.fairbid.CachedAdStateListener
import com.fyber.fairbid.ClockHelperCache
import com.fyber.fairbid.ExchangeFallback
import com.fyber.fairbid.GdprPrivacyHandler
import com.fyber.fairbid.ImpressionsStore
import com.fyber.fairbid.IdUtils
import com.fyber.fairbid.MediationLoaderContext
import com.fyber.fairbid.OdtAnalyticsTracker
import com.fyber.fairbid.PlacementRequest
import com.fyber.fairbid.PlacementRequestResult
import com.fyber.fairbid.ProgrammaticInfoRetriever
import com.fyber.fairbid.RequestStartedCallback
import com.fyber.fairbid.SdkEventCode
import com.fyber.fairbid.WaterfallAnalyticsReporter
import com.fyber.fairbid.AnalyticsDataHolder
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.TrackingIdsUtils
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.session.UserSessionTracker
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class PlacementsHandler(
    val mediationConfig: MediationConfig,
    val impressionsStore: ImpressionsStore,
    val executorService: ScheduledExecutorService,
    val analyticsReporter: WaterfallAnalyticsReporter,
    val clockHelper: Utils.ClockHelper,
    val fullscreenAdCloseTimestampTracker: ClockHelperCache,
    val idUtils: IdUtils,
    val trackingIDsUtils: TrackingIdsUtils,
    val privacyHandler: GdprPrivacyHandler,
    val screenUtils: ScreenUtils,
    val fetchResultFactory: FetchResult.Factory,
    val exchangeFallbackHandler: MediationLoaderContext,
    val programmaticNetworkInfoRetriever: ProgrammaticInfoRetriever,
    val odtHandler: OdtAnalyticsTracker,
    val analyticsDataHolder: AnalyticsDataHolder,
    val user: IUser
) : IPlacementsHandler {

    /**
     * Keyed by adType to placementId, in that order. Writes happen in handleFillResult on
     * executorService while reads come from other threads, so a concurrent map is used.
     */
    private val auditResultFutures = ConcurrentHashMap<Pair<AdType, Int>, SettableFuture<PlacementRequestResult>>()
    private val placementsEvents = EventStream.create<IPlacementsHandler.PlacementChangeEvent>()

    // Clears the cached network model lookups whenever the placements change
    private class PlacementsProperty(value: Map<Int, Placement>, val handler: PlacementsHandler) :
        ObservableProperty<Map<Int, Placement>>(value) {
        // Runs after every assignment, even one that sets an equal map. Because setPlacements
        // assigns before sending its event, both caches are already cleared when placement
        // listeners run.
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Map<Int, Placement>,
            newValue: Map<Int, Placement>
        ) {
            handler.cachedNetworkModels = null
            handler.cachedNetworkModelsByNetwork = null
        }
    }
    /**
     * Starts empty, and afterChange only fires on assignment, so passing this during construction
     * never touches the cache fields declared further down.
     */
    private val placementsProperty = PlacementsProperty(emptyMap(), this)

    /**
     * Both caches are reset by the delegate first, then every registered listener is notified on
     * its own executor with the new map and the allVariants flag.
     */
    override fun setPlacements(placements: Map<Int, Placement>, allVariants: Boolean) {
        this.placements = placements
        placementsEvents.sendEvent(IPlacementsHandler.PlacementChangeEvent(this.placements, allVariants))
    }
    /**
     * The private setter means only setPlacements can replace the map, so no change happens
     * without an event.
     */
    override var placements: Map<Int, Placement> by placementsProperty
        private set

    /**
     * Never returns null. An unknown id yields DUMMY_PLACEMENT, which startPlacementRequest treats
     * as having no exchange fallback.
     */
    override fun getPlacementForId(placementId: Int): Placement = placements[placementId] ?: run {
        Logger.debug("Could not find placement with id \"$placementId\"")
        Placement.DUMMY_PLACEMENT
    }

    /**
     * Null means not yet computed; the placements delegate resets it to null on every change.
     */
    private var cachedNetworkModels: List<NetworkModel>? = null
    /**
     * Flattens every ad unit of every placement, keeping duplicates. For example, two placements
     * with one ad unit of two models each give a list of four.
     */
    override val allNetworkModels: List<NetworkModel>
        get() = cachedNetworkModels ?: run {
            placements.flatMap { it.value.adUnits.flatMap { it.networkModels } }
        }.also { cachedNetworkModels = it }

    var cachedNetworkModelsByNetwork: Map<String, List<NetworkModel>>? = null

    /**
     * Built from allNetworkModels and grouped by model name, keeping each group in list order;
     * cleared together with it.
     */
    override fun getNetworkModelsByNetwork(): Map<String, List<NetworkModel>> =
        cachedNetworkModelsByNetwork ?: run {
            allNetworkModels.groupBy { it.name }
        }.also { cachedNetworkModelsByNetwork = it }

    /**
     * Uses the first model with a matching instanceId. Returns false when the network has no
     * models or no instance matches.
     */
    override fun isInstanceProgrammatic(network: String, instanceId: String): Boolean =
        getNetworkModelsByNetwork()[network]?.find { it.instanceId == instanceId }?.isProgrammatic() ?: false

    /**
     * Never blocks: it returns null while the config is unloaded, when no future is stored for the
     * pair, or while the future is still pending, and calls get only once isDone is true. A future
     * that completed with an error also yields null.
     */
    override fun getAuditResultImmediately(adType: AdType, placementId: Int): PlacementRequestResult? {
        if (!mediationConfig.isLoaded()) {
            Logger.debug("PlacementsHandler - getAuditResultImmediately ($adType, $placementId) - the config is still being requested, not available")
            return null
        }

        val auditResultFuture = getAuditResultFuture(placementId, adType)

        if (auditResultFuture == null) {
            Logger.debug("PlacementsHandler - getAuditResultImmediately ($adType, $placementId) - the placement $placementId must be fetched first")
            return null
        }

        if (!auditResultFuture.isDone) {
            Logger.debug("PlacementsHandler - getAuditResultImmediately ($adType, $placementId) - waterfall auditing is not completed yet")
            return null
        }

        return try {
            auditResultFuture.get()
        } catch (e: Exception) {
            Logger.debug("PlacementsHandler - getAuditResultImmediately ($adType, $placementId) - exception getting audit result, not available")
            null
        }
    }

    /**
     * Only completed futures for this ad type are checked. The matching entries are first copied
     * into a new map by associate, so removing entries inside forEach does not disturb the
     * iteration. The returned set holds each placement id that was dropped.
     */
    override fun removeInvalidatedFills(adType: AdType): Set<Int> {
        val updatedPlacements = mutableSetOf<Int>()

        auditResultFutures.asSequence()
            .filter { it.key.first == adType }
            .associate { it.key to it.value }
            .forEach { (key, value) ->
                if (value.isDone) {
                    try {
                        val fetchResult = value.get()
                        // A result without a network result is left in place.
                        fetchResult.networkResult()?.run {
                            val adapter = networkAdapter
                            val modelCache = networkModel
                            val type = fetchResult.adType()

                            // A missing adapter counts as invalidated, as does an adapter that
                            // reports not ready for this network name and instance.
                            val isInvalidated = adapter?.let {
                                !adapter.isReady(
                                    modelCache.networkName,
                                    modelCache.instanceId
                                )
                            } ?: true

                            if (isInvalidated) {
                                // The id and ad type come from the result itself rather than from
                                // the map key.
                                val placementId = fetchResult.placementId
                                removeCachedPlacement(placementId, type)
                                updatedPlacements.add(placementId)
                            }
                        }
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

        return updatedPlacements
    }

    override fun startPlacementRequest(
        placementId: Int,
        adType: AdType,
        mediationRequest: MediationRequest,
        userSessionTracker: UserSessionTracker,
        adapterPool: AdapterPool,
        onRequestStarted: RequestStartedCallback<Int, Void>
    ): SettableFuture<PlacementRequestResult> {
        val placement = getPlacementForId(placementId)
        // A positive adUnitId selects that ad unit, and an id the placement does not contain falls
        // back to the default. For example, adUnitId 0 or -1 goes straight to getDefaultAdUnit.
        val adUnit = (mediationRequest.adUnitId.takeIf { it > 0 }
            ?.let { placement.getAdUnitWithId(it) } ?: placement.getDefaultAdUnit())

        // Banners, the dummy placement and test suite requests never fall back to the exchange
        val fallbackHandler = exchangeFallbackHandler
        // Placements whose canFallbackToExchange returns false also get NO_FALLBACK.
        val fallback = if (placement.adType == AdType.BANNER ||
            placement == Placement.DUMMY_PLACEMENT ||
            mediationRequest.isTestSuiteRequest() ||
            !placement.canFallbackToExchange()
        ) {
            MediationLoaderContext.NO_FALLBACK
        } else {
            // One fallback is shared per (ad type, placement id). For example, two interstitial
            // requests for placement 5 both use the ExchangeFallback built from the first
            // request's adUnit and mediationRequest.
            val fallbackKey = placement.adType to placement.id
            fallbackHandler.fallbacks[fallbackKey] ?: ExchangeFallback(
                placement,
                adUnit,
                fallbackHandler.mediationConfig,
                mediationRequest,
                fallbackHandler.clockHelper,
                fallbackHandler.analyticsReporter,
                fallbackHandler.adapterPool,
                fallbackHandler.impressionsStore,
                fallbackHandler.executorService,
                fallbackHandler.fullscreenAdCloseTimestampTracker,
                fallbackHandler.idUtils,
                fallbackHandler.trackingIDsUtils,
                userSessionTracker,
                fallbackHandler.privacyHandler,
                fallbackHandler.screenUtils,
                fallbackHandler.fetchResultFactory,
                fallbackHandler.odtHandler,
                fallbackHandler.user
            ).also { newFallback ->
                fallbackHandler.fallbacks[fallbackKey] = newFallback
                // Only a newly created fallback gets this listener, so a reused one is not
                // registered twice.
                newFallback.listeners.add(CachedAdStateListener(fallbackHandler, fallbackKey))
            }
        }

        // The request runs with this handler's dependencies plus the caller's session tracker and
        // adapter pool. requestPlacement receives this handler and returns the future that will
        // hold the result.
        val requestFuture = PlacementRequest(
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
            fallback,
            odtHandler,
            analyticsDataHolder,
            user
        ).requestPlacement(onRequestStarted, adType, this, programmaticNetworkInfoRetriever)

        // Banner results are never stored, so getAuditResultImmediately and removeInvalidatedFills
        // never see banners. The listener runs on executorService once the future completes, with
        // either a result or an error.
        if (AdType.BANNER != adType) {
            val fullResKey = adType to placementId
            requestFuture.addListener(SettableFuture.Listener { result, error ->
                handleFillResult(
                    requestFuture,
                    this,
                    fullResKey,
                    mediationRequest,
                    result,
                    error
                )
            }, executorService)
        }
        return requestFuture
    }

    /**
     * Returns the stored future, which may still be pending, or null if none is stored.
     */
    override fun getAuditResultFuture(
        placementId: Int,
        adType: AdType
    ): SettableFuture<PlacementRequestResult>? = auditResultFutures[adType to placementId]

    /**
     * Returns the removed future, or null if none was stored.
     */
    override fun removeCachedPlacement(
        placementId: Int,
        adType: AdType
    ): SettableFuture<PlacementRequestResult>? = auditResultFutures.remove(adType to placementId)

    override fun toString(): String {
        return "PlacementsHandler{placements=$placements}"
    }

    override fun addPlacementsListener(
        executor: ExecutorService,
        listener: EventStream.EventListener<IPlacementsHandler.PlacementChangeEvent>
    ) {
        // Each event is delivered to this listener on the given executor.
        placementsEvents.addListener(listener, executor)
    }

    override fun removePlacementsListener(listener: EventStream.EventListener<IPlacementsHandler.PlacementChangeEvent>) {
        placementsEvents.removeListener(listener)
    }

    companion object {
        const val TAG = "PlacementsHandler"

        /**
         * Does nothing when the completed future is already the stored one.
         */
        private fun handleFillResult(
            finalResultFuture: SettableFuture<PlacementRequestResult>,
            handler: PlacementsHandler,
            key: Pair<AdType, Int>,
            mediationRequest: MediationRequest,
            placementRequestResult: PlacementRequestResult?,
            error: Throwable?
        ) {
            // A result that is not the cached one replaces it, unless the request only
            // replaces fallback fills and did not fill; a replaced fill is reported as discarded
            if (finalResultFuture != handler.auditResultFutures[key]) {
                // For example, a fallback-fill-replacer request that came back empty leaves the
                // stored result untouched. Any other completed request goes on to replace it.
                if (!mediationRequest.isFallbackFillReplacer() ||
                    placementRequestResult?.isFill() == true
                ) {
                    // The previous result is read only if its future is done. A still-pending
                    // previous future is dropped without any event.
                    handler.auditResultFutures.remove(key)?.run {
                        var prevFillResult: PlacementRequestResult? = null
                        if (isDone) {
                            try {
                                prevFillResult = get()
                            } catch (e: Exception) {
                                Logger.debug("Unexpected problem happened - $e")
                            }
                        }
                        prevFillResult?.also {
                            if (it.isFill()) {
                                val reporter = handler.analyticsReporter
                                // The age is the time in milliseconds between the discarded fill's
                                // request and now.
                                val age = reporter.clockHelper.getCurrentTimeMillis() - it.requestTimestamp()
                                val event = reporter.addPlacementInfo(
                                    reporter.eventFactory.createEvent(SdkEventCode.FILL_DISCARDED),
                                    it.adType(),
                                    it.placementId
                                )
                                WaterfallAnalyticsReporter.addResultInfo(event, it)
                                event.customParams["age"] = age
                                // Fallback details are added only when the discarded result
                                // carries them.
                                it.fallbackInfo()?.let { fallbackInfo ->
                                    event.customParams["fallback"] = fallbackInfo.isFallback
                                    event.customParams["fallback_name"] = fallbackInfo.fallbackName
                                    event.customParams["fallback_reason"] = fallbackInfo.fallbackReason?.description
                                }
                                event.sessionInfo = reporter.sessionInfoProvider.getSessionInfo()
                                reporter.eventSender.sendEvent(event, false)
                            }
                        }
                    }
                    // A request that completed with an error has a null result. In that case the
                    // old entry has already been removed and nothing is stored, so the key stays
                    // empty.
                    placementRequestResult?.also {
                        handler.auditResultFutures[key] = finalResultFuture
                    }
                }
            }
        }
    }
}
