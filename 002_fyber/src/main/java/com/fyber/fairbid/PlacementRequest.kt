/*
 * Runs one ad request for a placement. It first turns away requests that are not allowed, still in
 * a fill cooldown or throttled. It then splits the ad unit's networks into traditional,
 * non-traditional and programmatic groups, runs the waterfall audit and the non-traditional
 * fetches, and feeds the merged audit into an auction, or into a no-URL response when there is no
 * auction URL. Later stages run on executorService through SettableFuture listeners, so
 * requestPlacement returns the outer future at once, and handleAuctionResponse,
 * resolveAuctionResult and checkFallbacks complete it afterwards. When the auction brings no
 * successful fill, an ordered list of fallback modes is tried against the waterfall fill and the
 * exchange fallback tracker.
 */
package com.fyber.fairbid

import android.os.Handler
import android.os.Message
import androidx.annotation.VisibleForTesting
import com.fyber.fairbid.DebugFormatter.TreeNode
import com.fyber.fairbid.DebugFormatter.drawBox
import com.fyber.fairbid.DebugFormatter.networkNode
import com.fyber.fairbid.DebugFormatter.networkResultNode
import com.fyber.fairbid.DebugFormatter.timingNode
import com.fyber.fairbid.PlacementRequestResult.ResultSource
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.concurrency.forwardResult
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.SdkComponents
import com.fyber.fairbid.internal.TrackingIDsUtils
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.getAdTypeConfig
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult
import com.fyber.fairbid.sdk.session.UserSessionTracker
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import java.util.Locale
import java.util.concurrent.ScheduledExecutorService

/**
 * Holds one placement and ad unit with the collaborators a single request needs. exchangeFallback
 * is the AdStateTracker asked for exchange fallback fills and prices. mediationRequest supplies
 * the request flags checked throughout: test suite, fill replacer and fast first request.
 */
class PlacementRequest(
    val placement: Placement,
    val adUnit: AdUnit,
    val mediationConfig: MediationConfig,
    val mediationRequest: MediationRequest,
    val clockHelper: Utils.ClockHelper,
    val analyticsReporter: AnalyticsReporter,
    val adapterPool: AdapterPool,
    val impressionsStore: ImpressionsStore,
    val executorService: ScheduledExecutorService,
    val fullscreenAdCloseTimestampTracker: FullscreenAdCloseTimestampTracker,
    val idUtils: IdUtils,
    val trackingIDsUtils: TrackingIDsUtils,
    val privacyHandler: PrivacyHandler,
    val screenUtils: ScreenUtils,
    val userSessionTracker: UserSessionTracker,
    val fetchResultFactory: FetchResult.Factory,
    val exchangeFallback: AdStateTracker,
    val odtHandler: OdtHandler,
    val analyticsDataHolder: AnalyticsDataHolder,
    val user: IUser
) {
    /**
     * Returns a future that the end of the chain completes, or that is completed at once when the
     * request is refused or throttled. The steps run in this order: allow checks, fill cooldown
     * lookup, throttling, onRequestStarted and exchangeFallback.start(), network grouping,
     * programmatic info retrieval, non-traditional fetches, waterfall start, then auction and
     * fallback resolution inside the waterfall's result listener. A returned cached future is a
     * different object from resultFuture.
     */
    fun requestPlacement(
        onRequestStarted: RequestStartedCallback<Int, Void>, requestedAdType: Constants.AdType,
        placementsHandler: PlacementsHandler,
        programmaticNetworkInfoRetriever: ProgrammaticNetworkInfoRetriever,
    ): SettableFuture<PlacementRequestResult> {
        val resultFuture = SettableFuture.create<PlacementRequestResult>()
        // Start time of the whole request. Every MediationPlacementState built later uses it as
        // its start time, so the total request time in describeResult is measured from here.
        val startTimeMillis = clockHelper.currentTimeMillis
        // Runs on executorService once resultFuture completes. A null result, meaning the future
        // failed, is neither reported nor logged.
        resultFuture.addListener(SettableFuture.Listener<PlacementRequestResult> { result, _ ->
            if (result != null) {
                reportPlacementRequestResult(result)
                Logger.debug { describeResult(result) }
            }
        }, executorService)

        // A refused request still completes the future, with a state that carries no winner, so
        // the listener above reports it and callers never wait. Nothing past this point runs,
        // including onRequestStarted.
        if (!getRequestAllowed(placement, adUnit, requestedAdType)) {
            resultFuture.set(
                MediationPlacementState(
                    placement, adUnit, mediationRequest, startTimeMillis, clockHelper.currentTimeMillis
                )
            )
            return resultFuture
        }

        val adType = placement.adType
        val placementId = placement.id
        // Fill reuse applies only to non-banner requests that are neither test suite nor fill
        // replacer requests. Banners and those two kinds always start a new request.
        if (adType != Constants.AdType.BANNER && !mediationRequest.isTestSuiteRequest() &&
            !mediationRequest.isFallbackFillReplacer()
        ) {

            var requestResultFuture: SettableFuture<PlacementRequestResult>? = null
            placementsHandler.getAuditResultFuture(placementId, adType)?.let {
                // A cached audit future counts only if it has already finished with a fill. A
                // pending future, a failed get() or a result without fill all give null, and the
                // request goes ahead normally.
                val cachedResultWithFill: PlacementRequestResult? = if (it.isDone) {
                    try {
                        it.get()
                    } catch (e: Exception) {
                        Logger.debug("Error getting the result - $e")
                        null
                    }.takeIf { r -> r?.hasFill() ?: false }
                } else {
                    null
                }

                if (cachedResultWithFill != null) {
                    Logger.debug(
                        String.format(
                            Locale.ENGLISH,
                            "Placement %d for ad type %s has been requested before and has a fill.\n" +
                                    "|Checking for cooldown period...",
                            placementId,
                            adType
                        )
                    )
                    // Inside the cooldown the earlier future object is handed back unchanged, so
                    // the caller gets the same fill and no new network or auction request is made.
                    if (cachedResultWithFill.isWithinCooldown(clockHelper.currentTimeMillis)) {
                        Logger.debug("Cooldown period is still valid - returning existing fill.")
                        reportFillCooldown(cachedResultWithFill)
                        requestResultFuture = it
                    } else {
                        Logger.debug("Cooldown period has expired - proceeding with the request.")
                        // Removing the stored close timestamp here means the next report for this
                        // placement sends null for time_since_ad_closed, because
                        // reportPlacementRequestResult reads that timestamp with remove.
                        fullscreenAdCloseTimestampTracker.closeTimestamps.remove(placementId)
                    }
                }
            }

            // there was a cached future, so we return
            if (requestResultFuture != null) {
                return requestResultFuture!!
            }
        }

        // Throttling settings come from the ad type's request_cooldown section, and any missing
        // key uses the default written beside it. Because num_requests defaults to Int.MAX_VALUE,
        // the request count practically never reaches it unless the key is configured.
        val requestCooldown = getAdTypeConfig(adType, mediationConfig.sdkConfiguration)
            .get("request_cooldown", RequestCooldownConfig(null))
        // The request is throttled only when both conditions hold: the current session already has
        // at least num_requests requests for this ad type, and the recent sessions that together
        // span at least duration had fewer than num_impressions impressions. Example: with
        // num_requests 3 and num_impressions 1, three requests and zero impressions give true,
        // while one impression gives false. An empty session list never throttles.
        val throttleResult =
            if (userSessionTracker.currentSession.requestsFor(adType) >=
                requestCooldown.get("num_requests", Int.MAX_VALUE)
            ) {
                val sessions =
                    userSessionTracker.getSessionsTotallingAtLeastDuration(requestCooldown.get("duration", 3600))
                sessions.isNotEmpty() &&
                        sessions.sumOf { it.impressionsFor(adType) } < requestCooldown.get("num_impressions", 1)
            } else {
                false
            }
        if (throttleResult) {
            // A throttled request completes with an empty state and sends a REQUEST_THROTTLED
            // event. The listener on resultFuture reports the result as well.
            val throttledResult = MediationPlacementState(
                placement, adUnit, mediationRequest, startTimeMillis,
                clockHelper.currentTimeMillis
            )
            resultFuture.set(throttledResult)
            reportRequestThrottled(throttledResult)
            return resultFuture
        }

        // From here the request is live. The started callback and the exchange fallback tracker
        // are triggered before any network is fetched, and only requests that passed every check
        // above get this far.
        onRequestStarted.apply(placementId)
        exchangeFallback.start()

        // LinkedHashMap keeps the groups, and the networks within each group, in the ad unit's
        // order, so the waterfall receives the traditional networks in their configured order.
        // Networks grouped as UNSUPPORTED_PROGRAMMATIC stay in the map, but none of the lookups
        // below read that group.
        val programmaticRequestLinkedHashMap: LinkedHashMap<NetworkGroup, MutableList<NetworkModel>> = LinkedHashMap()

        adUnit.networks.forEach { networkModel ->
            programmaticRequestLinkedHashMap.getOrPut(networkModel.getNetworkGroup()) {
                ArrayList()
            }.add(networkModel)
        }

        // A missing group gives an empty list, so each of the three requests below is built even
        // when the ad unit has no network of that kind.
        val programmaticAdapterInfoListToRetrieve =
            programmaticRequestLinkedHashMap[NetworkGroup.PROGRAMMATIC] ?: listOf()

        // Started now but only read by AuctionRequest after the waterfall finishes, so
        // programmatic info is gathered while the waterfall runs.
        val programmaticNetworkInfosFuture =
            programmaticNetworkInfoRetriever.retrieveProgrammaticNetworkInfo(
                programmaticAdapterInfoListToRetrieve, mediationRequest, 3_000
            )

        val traditionalNetworks =
            programmaticRequestLinkedHashMap[NetworkGroup.TRADITIONAL] ?: listOf()

        // The ad unit's tta value is multiplied by 1000 before it reaches WaterfallAudit. With the
        // default of 60, WaterfallAudit gets 60000.
        val auditTimeToLive = adUnit.config.get("tta", 60)
        val waterfall = WaterfallAudit(
            placement, traditionalNetworks, adapterPool, auditTimeToLive * 1000, executorService,
            impressionsStore, clockHelper, analyticsReporter, fetchResultFactory, screenUtils, mediationRequest
        )
        val nonTraditionalNetworks =
            programmaticRequestLinkedHashMap[NetworkGroup.NON_TRADITIONAL] ?: listOf()
        val nonTraditionalRequest =
            NonTraditionalNetworksRequest(
                mediationRequest, placement, nonTraditionalNetworks, adapterPool, impressionsStore,
                screenUtils, fetchResultFactory, analyticsReporter, clockHelper, executorService
            )
        // The description is passed as a lambda, so the tree is built only if Logger evaluates it.
        Logger.debug { describeWaterfall(waterfall, programmaticRequestLinkedHashMap) }
        // Non-traditional fetches start before the waterfall. buildAuditResult later collects
        // whatever they have produced by the time the waterfall finishes.
        nonTraditionalRequest.fetchAll()

        // A fast first request skips the waterfall entirely. The audit future is completed right
        // away with no steps and the network results as they are, which fires the listener below
        // at once.
        if (waterfall.mediationRequest.isFastFirstRequest) {
            waterfall.waterfallListener.onWaterfallSkipped(
                waterfall.placement.defaultAdUnit.id,
                waterfall.mediationRequest
            )
            waterfall.resultFuture.set(WaterfallAudit.AuditResult(emptyList(), waterfall.networkResults))
        } else {
            waterfall.waterfallListener.onWaterfallStarted(
                waterfall.placement.defaultAdUnit.id,
                waterfall.mediationRequest
            )
            // 20 is the test suite's "waterfall audit started" event
            if (EventBus.hasReceivers(20)) {
                // The message carries the placement id. It is sent through the event bus
                // main-thread handler only when something listens for that event.
                val eventBusMainThread: Handler = EventBus.eventBusMainThread
                val message: Message = eventBusMainThread.obtainMessage(20)
                message.obj = waterfall.placement.id
                eventBusMainThread.sendMessage(message)
            }
            // Only the first network is fetched from here. An empty waterfall is ended and
            // completed as NO_FILL, so the result listener below still fires.
            if (waterfall.networksIterator.hasNext()) {
                waterfall.markStarted()
                waterfall.fetchNetwork(waterfall.networksIterator.next(), false)
            } else {
                waterfall.markEnded()
                waterfall.complete(WaterfallAudit.CompletionReason.NO_FILL)
            }
        }

        // Runs once the waterfall audit completes. If the audit failed, auditResult is null and e
        // holds the error. buildAuditResult merges in the non-traditional results before the
        // auction path is chosen.
        waterfall.resultFuture.addListener(SettableFuture.Listener<WaterfallAudit.AuditResult> { auditResult, e ->
            val waterfallAuditResult = buildAuditResult(nonTraditionalRequest, auditResult, startTimeMillis, e)

            // Without an ad unit URL no auction is sent. A NoUrlResponse with equal start and end
            // times is used instead, and handleAuctionResponse turns it into an auction failure,
            // so the fallbacks decide the result.
            val auctionResponseFuture: SettableFuture<AuctionResponse> = if (adUnit.url.isEmpty()) {
                Logger.debug("PlacementRequest - Cannot run auction - returning mediation result right away")
                val mediationTime = clockHelper.currentTimeMillis
                SettableFuture.create<AuctionResponse>().apply {
                    set(
                        NoUrlResponse(
                            mediationTime,
                            mediationTime
                        )
                    )
                }
            } else {
                // The auction receives the merged waterfall audit, the programmatic info future,
                // the auction_request_timeout setting (default 5) and the ad type's
                // disable_marketplace flag. start returns the response future.
                AuctionRequest(
                    mediationRequest,
                    programmaticNetworkInfosFuture,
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
                ).also {
                    Logger.debug("PlacementRequest - AuctionAgent ($it)  created for placement - ${placement.name}(id: ${placement.id})")
                }.start(
                    adUnit.url,
                    adUnit.config.get("auction_request_timeout", 5),
                    waterfallAuditResult,
                    getAdTypeConfig(placement.adType, mediationConfig.sdkConfiguration)
                        .get("disable_marketplace", false),
                    userSessionTracker, trackingIDsUtils, privacyHandler,
                    SdkComponents.main.advertisingIdSettings().isAdvertisingIdDisabled(),
                    odtHandler, user
                )
            }

            // Every auction outcome goes through handleAuctionResponse on executorService. That
            // includes a failed future, where auctionResponse is null and error is set.
            auctionResponseFuture.addListener(SettableFuture.Listener<AuctionResponse> { auctionResponse, error ->
                handleAuctionResponse(
                    waterfallAuditResult, startTimeMillis, resultFuture, auctionResponse, error
                )
            }, executorService)
        }, executorService)

        return resultFuture
    }

    /**
     * The checks run in a fixed order and the first one that fails decides, logging its reason:
     * unknown placement, capped placement, ad type mismatch, no ad unit, then ad unit rules. Any
     * single rule that matches the ad unit id against the impressions store blocks the fetch.
     */
    private fun getRequestAllowed(
        placement: Placement,
        adUnit: AdUnit,
        requestedAdType: Constants.AdType
    ): Boolean {
        if (placement == Placement.DUMMY_PLACEMENT) {
            Logger.debug("PlacementRequest - The requested placement does not exist")
            return false
        }

        if (placement.isCapped(impressionsStore)) {
            Logger.debug(
                "PlacementRequest - Ad fetch not allowed for placement: " +
                        "\"" + placement.name + "\" - " +
                        "id: \"" + placement.id + "\""
            )
            return false
        }

        val placementAdType = placement.adType

        if (requestedAdType != placementAdType) {
            Logger.debug(
                "PlacementRequest - The placement type \"" + placementAdType + "\""
                        + " does not match the requested ad type \"" + requestedAdType + "\""
            )
            return false
        }

        return if (adUnit == AdUnit.DUMMY) {
            Logger.debug("PlacementRequest - There are no ad units configured within the requested placement")
            false
        } else if (adUnit.rules.any { it.matches(adUnit.id, impressionsStore) }) {
            Logger.debug("PlacementRequest - Ad fetch not allowed for ad unit: \"" + adUnit.name + "\"")
            false
        } else {
            true
        }
    }

    /**
     * Builds the debug box shown before the request. It lists the traditional networks with
     * instance id, pricing value and, where one exists, the fetch result, then the non-traditional
     * and programmatic groups, then the auction URL.
     */
    private fun describeWaterfall(
        waterfall: WaterfallAudit,
        requestsByNetworkType: Map<NetworkGroup, List<NetworkModel>>
    ): String {
        val requestHeader = "Requested placement - ${placement.name} (id: ${placement.id})" +
                " with ad type - ${placement.adType}"

        val declaredNetworks = waterfall.networkResults
        val traditionalAdapters = if (declaredNetworks.isEmpty()) {
            listOf(TreeNode("None", listOf()))
        } else {
            declaredNetworks.map {
                val details = ArrayList<TreeNode>(3)
                details.add(TreeNode("instance id: ${it.networkModel.instanceId}", listOf()))

                details.add(
                    TreeNode(
                        "pricing value: ${it.networkModel.pricingValue}",
                        listOf()
                    )
                )

                val fetchFailure = it.fetchResult.fetchFailure
                // The fetch result line is hidden only when the fetch did not succeed and its
                // failure type is NOT_YET_REQUESTED. A null failure counts as real and prints as
                // "null".
                val realFailure =
                    fetchFailure == null || fetchFailure.errorType != RequestFailure.NOT_YET_REQUESTED
                if (it.fetchResult.isSuccess || realFailure) {
                    val testResult =
                        if (it.fetchResult.isSuccess) "Fill" else it.fetchResult.fetchFailure.toString()
                    details.add(TreeNode("fetch result: $testResult", listOf()))
                }
                TreeNode("Network name: ${it.networkModel.name}", details)
            }
        }

        val nonTraditionalAdapters = requestsByNetworkType[NetworkGroup.NON_TRADITIONAL]
        val programmaticAdapters = requestsByNetworkType[NetworkGroup.PROGRAMMATIC]
        // The pieces are joined with '|' margin markers so trimMargin strips the whitespace before
        // each marker. A DUMMY ad unit prints "No URL found" instead of its url.
        val networkTypeDescription = StringBuilder()
            .append(networkNode(waterfall.mediationRequest).render())
            .append("\n\n|")
            .append(TreeNode("Waterfall Mediation Networks", traditionalAdapters).render())
            .append("\n|")
            .append(describeNetworks("Non traditional Networks", nonTraditionalAdapters, false))
            .append("\n|")
            .append(describeNetworks("Programmatic Networks", programmaticAdapters, true))
            .append("\n|\n|").append(
                "Fyber Marketplace URL:\n\t" +
                        if (adUnit == AdUnit.DUMMY) "No URL found" else adUnit.url
            ).toString().trimMargin()
        return " \n${drawBox(requestHeader, networkTypeDescription)}"
    }

    /**
     * Builds the debug box shown after the request, from the final result. It shows the winner
     * with its source label (or "No fill for this request"), the configured fallback mode, the
     * total time and whichever timing nodes exist.
     */
    private fun describeResult(placementRequestResult: PlacementRequestResult): String {
        val winningNetwork = placementRequestResult.winner
        val requestedPlacement = placementRequestResult.placement
        val requestHeader = "Requested placement - ${requestedPlacement.name} " +
                "(id: ${requestedPlacement.id}) with ad type - ${requestedPlacement.adType}"

        val result = if (winningNetwork != null) {
            val winnerNode = networkResultNode(winningNetwork)
            val sourceNode =
                TreeNode("Source - ${placementRequestResult.source?.label}", listOf())
            val winnerNode2 = TreeNode("Winner", listOf(winnerNode, sourceNode))
            winnerNode2.render()
        } else {
            "No fill for this request"
        }

        val mediationRequest = placementRequestResult.mediationRequest
        val adUnit = placementRequestResult.adUnit
        val url = "Fyber Marketplace URL:\n\t" +
                if (adUnit == AdUnit.DUMMY) "No URL found" else adUnit.url
        val waterfallResult = placementRequestResult.waterfallAuditResult

        val waterfallTimeNode = waterfallResult?.let {
            timingNode("Waterfall times", it.startTimeMillis, it.endTimeMillis)
        }
        val auctionTimeNode = placementRequestResult.auctionTimeRange?.let {
            timingNode(
                "Auction request times", it.startTime,
                it.endTime
            )
        }

        val exchangeFallbackTimeNode =
            placementRequestResult.exchangeFallback?.timeRange?.let {
                timingNode(
                    "Fallback auction request times", it.startTime,
                    it.endTime
                )
            }
        // Shows the configured fallback_mode_on_request (default WATERFALL), not the mode list
        // that resolveAuctionResult derived from it.
        val waterfallFallbackNode =
            TreeNode(
                "Fallback mode",
                listOf(
                    TreeNode(
                        placementRequestResult.adUnit.config.get(
                            "fallback_mode_on_request",
                            FallbackMode.WATERFALL
                        ).name,
                        emptyList()
                    )
                )
            )
        // listOfNotNull drops the waterfall, auction or fallback timing node whose time range is
        // absent, so a skipped stage leaves only the others.
        val timeNode =
            TreeNode(
                "Detailed timings",
                listOfNotNull(waterfallTimeNode, auctionTimeNode, exchangeFallbackTimeNode)
            )
        val total = timingNode(
            "Total Request time", placementRequestResult.startTime, placementRequestResult.endTime
        )

        val body = """${networkNode(mediationRequest).render()}
            |${waterfallFallbackNode.render()}
            |${total.render()}
            |$result
            |
            |${timeNode.render()}
            |
            |$url""".trimMargin()
        return "\n\n${drawBox(requestHeader, body)}"
    }

    /**
     * Sends AD_REQUEST_FILL or AD_REQUEST_NO_FILL for each result that completes resultFuture,
     * including refused and throttled ones.
     */
    private fun reportPlacementRequestResult(placementRequestResult: PlacementRequestResult) {
        val hasFill = placementRequestResult.hasFill()
        val currentTimeMillis = analyticsReporter.clockHelper.currentTimeMillis
        // Latency is measured from the mediation request's own start time, not from
        // startTimeMillis in requestPlacement. Example: started at 1000 and reported at 4500 gives
        // 3500.
        val latency = currentTimeMillis - placementRequestResult.mediationRequest.timeStartedAt
        val event = analyticsReporter.createEvent(
            analyticsReporter.eventFactory.createDefinition(
                if (hasFill) EventType.AD_REQUEST_FILL else EventType.AD_REQUEST_NO_FILL
            ),
            placementRequestResult.adType,
            placementRequestResult.placementId
        )
        AnalyticsReporter.addPlacementRequestData(event, placementRequestResult)
        if (hasFill) {
            event.instanceData = AnalyticsReporter.toInstanceData(placementRequestResult.winnerInstance)
        }
        event.sessionInfo = analyticsReporter.sessionInfoProvider.getSessionInfo()
        event.customParams["latency"] = latency
        event.customParams["tta"] = placementRequestResult.adUnit.config.get("tta", 60)
        if (placementRequestResult.adType != Constants.AdType.BANNER) {
            // remove() makes each close timestamp count once: the first report after an ad closes
            // gets the elapsed time, and later reports get null. Example: closed at 50000 and
            // reported at 53000 gives 3000.
            val closeTimestamp = analyticsReporter.fullscreenAdCloseTimestampTracker.closeTimestamps
                .remove(placementRequestResult.placementId)
            // -123 is a marker timestamp that is reported as zero
            event.customParams["time_since_ad_closed"] = when {
                closeTimestamp == null -> null
                closeTimestamp == -123L -> 0L
                else -> currentTimeMillis - closeTimestamp
            }
        }
        event.customParams["fast_first_request"] = placementRequestResult.mediationRequest.isFastFirstRequest
        // On a fill, ecpm and the fallback fields are added only when the result has a source. On
        // no fill, fallbackSource is used when source is null, and fallback defaults to false.
        if (hasFill) {
            val source = placementRequestResult.source
            if (source != null) {
                event.customParams["ecpm"] = AnalyticsReporter.getEcpm(placementRequestResult.winner)
                event.customParams["fallback"] = source.isFallback
                event.customParams["fallback_name"] = source.fallbackName
                event.customParams["fallback_reason"] = source.fallbackReason?.value
            }
        } else {
            val source = placementRequestResult.source ?: placementRequestResult.fallbackSource
            event.customParams["fallback"] = source?.isFallback ?: false
            event.customParams["fallback_name"] = source?.fallbackName
            event.customParams["fallback_reason"] = source?.fallbackReason?.value
        }
        analyticsReporter.eventSender.sendEvent(event, false)
    }

    /**
     * age is how long ago the reused result ended. Example: ended at 10000 and reused at 70000
     * gives 60000. The configured fill_cooldown_time (default 120) is sent beside it as a Long.
     */
    private fun reportFillCooldown(placementRequestResult: PlacementRequestResult) {
        val age = analyticsReporter.clockHelper.currentTimeMillis - placementRequestResult.endTime
        val event = analyticsReporter.createEvent(
            analyticsReporter.eventFactory.createDefinition(EventType.FILL_COOLDOWN),
            placementRequestResult.adType,
            placementRequestResult.placementId
        )
        AnalyticsReporter.addPlacementRequestData(event, placementRequestResult)
        event.customParams["age"] = age
        event.customParams["fill_cooldown_time"] =
            placementRequestResult.adUnit.config.get("fill_cooldown_time", 120).toLong()
        event.sessionInfo = analyticsReporter.sessionInfoProvider.getSessionInfo()
        analyticsReporter.eventSender.sendEvent(event, false)
    }

    /**
     * Only request data and session info are attached, since a throttled request never reached any
     * network.
     */
    private fun reportRequestThrottled(placementRequestResult: MediationPlacementState) {
        val event = analyticsReporter.createEvent(
            analyticsReporter.eventFactory.createDefinition(EventType.REQUEST_THROTTLED),
            placementRequestResult.placement.adType,
            placementRequestResult.placement.id
        )
        event.requestData = AnalyticsReporter.toRequestData(placementRequestResult.mediationRequest)
        event.sessionInfo = analyticsReporter.sessionInfoProvider.getSessionInfo()
        analyticsReporter.eventSender.sendEvent(event, false)
    }

    /**
     * Sent when a marketplace response arrives while the ad type's disable_marketplace flag is on.
     * handleAuctionResponse then fails the auction with MarketplaceDisabled.
     */
    private fun reportMarketplaceDisabled() {
        val event = analyticsReporter.createEvent(
            analyticsReporter.eventFactory.createDefinition(EventType.AUCTION_FAILURE_MARKETPLACE_DISABLED),
            placement.adType,
            placement.id
        )
        event.requestData = AnalyticsReporter.toRequestData(mediationRequest)
        event.adUnitData = AdUnitData(adUnit.id)
        event.sessionInfo = analyticsReporter.sessionInfoProvider.getSessionInfo()
        analyticsReporter.eventSender.sendEvent(event, false)
    }

    /**
     * Maps each auction response kind to a future of the network result the auction yields, and
     * every path ends in resolveAuctionResult. Failure kinds become futures failed with a matching
     * AuctionException, so the fallback logic can later read its fallback reason.
     */
    private fun handleAuctionResponse(
        waterfallAuditResult: WaterfallAuditResult,
        startTimeMillis: Long,
        placementRequestFuture: SettableFuture<PlacementRequestResult>,
        auctionResponse: AuctionResponse?,
        e: Throwable?
    ) {
        // Run auction
        val auctionResult: SettableFuture<NetworkResult?> = when (auctionResponse) {
            is NoFillResponse -> {
                // A NoFillResponse hands back the waterfall's best result. With no waterfall
                // winner, the future fails with NoTmnFill.
                SettableFuture.create<NetworkResult?>().apply {
                    val networkResult = waterfallAuditResult.networkResult
                    if (networkResult != null) {
                        set(networkResult)
                    } else {
                        setException(AuctionException.NoTmnFill())
                    }
                }
            }

            is ProgrammaticAuctionResponse -> AuctionResponseHandler(
                placement, adUnit, mediationRequest, adapterPool, screenUtils, fetchResultFactory,
                analyticsReporter, clockHelper, executorService, false,
                TaggedAuctionListener("AuctionAgent", this, ProgrammaticAuctionListener(this))
            ).handleProgrammatic(auctionResponse)

            is MarketplaceAuctionResponse -> {
                // The disable_marketplace flag is read again here, so a marketplace response is
                // refused even though it arrived. The refusal is reported and then treated like
                // any other auction failure.
                if (getAdTypeConfig(placement.adType, mediationConfig.sdkConfiguration)
                        .get("disable_marketplace", false)
                ) {
                    reportMarketplaceDisabled()
                    SettableFuture.create<NetworkResult?>().apply {
                        setException(AuctionException.MarketplaceDisabled())
                    }
                } else {
                    AuctionResponseHandler(
                        placement, adUnit, mediationRequest, adapterPool, screenUtils, fetchResultFactory,
                        analyticsReporter, clockHelper, executorService, false,
                        TaggedAuctionListener("AuctionAgent", this, MarketplaceAuctionListener(this))
                    ).handleMarketplace(auctionResponse, null)
                }
            }

            is NoBidResponse -> SettableFuture.create<NetworkResult?>().apply {
                setException(AuctionException.NoFill())
            }

            is NoUrlResponse -> SettableFuture.create<NetworkResult?>().apply {
                setException(AuctionException.Failure(Exception("No auction run - there was no url")))
            }

            else -> {
                // Reached for a null response from a failed auction future, or for any other
                // response kind. The original error is kept when present; otherwise a generic
                // Failure is used.
                val auctionException = if (e != null) {
                    Logger.debug("PlacementRequest - Auction failed - " + (e.localizedMessage ?: "Unknown error"))
                    e
                } else {
                    AuctionException.Failure(Exception("Unknown error"))
                }
                SettableFuture.create<NetworkResult?>().apply {
                    setException(auctionException)
                }
            }
        }

        // Evaluate auction results and fallback logic
        auctionResult.addListener(SettableFuture.Listener<NetworkResult?> { networkResult, error ->
            resolveAuctionResult(
                startTimeMillis,
                waterfallAuditResult,
                auctionResponse,
                placementRequestFuture,
                networkResult,
                error
            )
        }, executorService)
    }

    /**
     * Settles the final result. A successful network result wins outright. For a NoFillResponse,
     * the waterfall's network result is used. Test suite requests stop with no winner. Everything
     * else goes through the ordered fallback modes. The chosen state is then forwarded into the
     * request's outer future.
     */
    private fun resolveAuctionResult(
        startTimeMillis: Long,
        waterfallAuditResult: WaterfallAuditResult,
        auctionResponse: AuctionResponse?,
        resultFuture: SettableFuture<PlacementRequestResult>,
        networkResult: NetworkResult?,
        e: Throwable?
    ) {
        val mediationTime = clockHelper.currentTimeMillis
        // The source records where the fill came from: TmnFill when the auction answered with
        // NoFillResponse, meaning the fill is the waterfall's, and AuctionFill otherwise.
        val winner = if (networkResult != null && networkResult.fetchResult.isSuccess) {
            MediationPlacementState(
                placement, adUnit, mediationRequest, startTimeMillis, mediationTime,
                waterfallAuditResult, auctionResponse, exchangeFallback, networkResult,
                if (auctionResponse is NoFillResponse) ResultSource.TmnFill else ResultSource.AuctionFill
            )
        } else if (auctionResponse is NoFillResponse) {
            val tmnResult = waterfallAuditResult.networkResult
            if (tmnResult != null) {
                MediationPlacementState(
                    placement, adUnit, mediationRequest, startTimeMillis, mediationTime,
                    waterfallAuditResult, auctionResponse, exchangeFallback, tmnResult,
                    ResultSource.TmnFill
                )
            } else {
                Logger.debug("PlacementRequest - The auction returned a TMN fill but there's none available")
                null
            }
        } else {
            null
        }

        val auctionResultFuture: SettableFuture<PlacementRequestResult> = if (winner != null) {
            SettableFuture.create<PlacementRequestResult>().apply { set(winner) }
        } else if (mediationRequest.isTestSuiteRequest()) {
            SettableFuture.create<PlacementRequestResult>().apply {
                set(
                    MediationPlacementState(
                        placement,
                        adUnit,
                        mediationRequest,
                        startTimeMillis,
                        mediationTime,
                        waterfallAuditResult,
                        auctionResponse,
                        exchangeFallback
                    )
                )
            }
        } else {
            // A network result that exists but failed replaces the auction error. A networkType
            // equal to 3 gives ProgrammaticFetchFailure and any other type gives
            // NetworkFetchFailure, each with the fetch failure message or "Unknown error".
            // fromThrowable then supplies the fallback reason used below.
            var auctionFillException = e
            val failedResult = networkResult?.takeIf { !it.fetchResult.isSuccess }
            if (failedResult != null) {
                val message = failedResult.fetchResult.fetchFailure?.message ?: "Unknown error"
                auctionFillException = if (failedResult.networkModel.networkType == 3) {
                    AuctionException.ProgrammaticFetchFailure(message)
                } else {
                    AuctionException.NetworkFetchFailure(message)
                }
            }
            val auctionException = AuctionException.fromThrowable(auctionFillException)

            // Fill replacer requests get only NONE, which checkFallbacks matches to no winner, so
            // they never take a fallback fill. Banners get the waterfall fallback at most, and
            // nothing when configured to NONE.
            val fallbackModes: List<FallbackMode> = if (mediationRequest.isFallbackFillReplacer()) {
                listOf(FallbackMode.NONE)
            } else {
                val configuredModes: List<FallbackMode> = if (mediationRequest.adType == Constants.AdType.BANNER) {
                    if (adUnit.config.get("fallback_mode_on_request", FallbackMode.WATERFALL) == FallbackMode.NONE) {
                        emptyList()
                    } else {
                        listOf(FallbackMode.WATERFALL)
                    }
                } else {
                    // For non-banners, WATERFALL and EXCHANGE each give both modes with the
                    // configured one first. After the renaming below, [EXCHANGE, WATERFALL]
                    // becomes [EXCHANGE, WATERFALL_AFTER_EXCHANGE], while [WATERFALL, EXCHANGE]
                    // stays as it is. Any other mode, apart from the price-ordered one, gives no
                    // fallback.
                    val configuredMode = adUnit.config.get("fallback_mode_on_request", FallbackMode.WATERFALL)
                    when {
                        configuredMode == FallbackMode.WATERFALL ->
                            listOf(FallbackMode.WATERFALL, FallbackMode.EXCHANGE)

                        configuredMode == FallbackMode.EXCHANGE ->
                            listOf(FallbackMode.EXCHANGE, FallbackMode.WATERFALL)

                        // the mode at ordinal 3 orders the fallbacks by comparing prices
                        configuredMode.ordinal == 3 -> {
                            // Equal prices favour the exchange, and without a TMN model the
                            // fallback price is compared with 0.0. Example: a fallbackPrice of 2.5
                            // against a pricingValue of 2.0 gives EXCHANGE then WATERFALL, and
                            // against 3.0 gives WATERFALL then EXCHANGE. A null fallbackPrice
                            // leaves only WATERFALL.
                            val tmnModel = waterfallAuditResult.networkResult?.networkModel
                            val fallbackPrice = exchangeFallback.fallbackPrice
                            if (fallbackPrice != null) {
                                if (fallbackPrice.toDouble() - (tmnModel?.pricingValue ?: 0.0) >= 0.0) {
                                    listOf(FallbackMode.EXCHANGE, FallbackMode.WATERFALL)
                                } else {
                                    listOf(FallbackMode.WATERFALL, FallbackMode.EXCHANGE)
                                }
                            } else {
                                listOf(FallbackMode.WATERFALL)
                            }
                        }

                        else -> emptyList()
                    }
                }
                // a waterfall fallback that follows another one runs after the exchange
                configuredModes.mapIndexed { index, mode ->
                    if (index > 0 && mode == FallbackMode.WATERFALL) FallbackMode.WATERFALL_AFTER_EXCHANGE else mode
                }
            }

            // Tries the modes in order and returns the first fill found, with its source and a
            // timestamp, or no winner once the list runs out.
            val fallbackCheck =
                checkFallbacks(fallbackModes, waterfallAuditResult, exchangeFallback, auctionException.fallbackReason)
            // A pending exchange fallback with reason AUCTION is recorded when three things hold:
            // the exchange was one of the fallback options, no fallback filled, and the exchange
            // tracker has not loaded yet. The reason is AUCTION whatever the actual auction
            // failure was.
            val exchangeNotLoaded = exchangeFallback.state == AdStateTracker.State.NOT_LOADED
            val pendingExchangeFallback =
                if (fallbackModes.contains(FallbackMode.EXCHANGE) && exchangeNotLoaded && fallbackCheck.winner == null) {
                    ResultSource.ExchangeFallback(FallbackReason.AUCTION)
                } else {
                    null
                }
            // The end time here is the fallback check's timestamp, taken when a winner was found
            // or the modes ran out, rather than mediationTime.
            SettableFuture.create<PlacementRequestResult>().apply {
                set(
                    MediationPlacementState(
                        placement, adUnit, mediationRequest, startTimeMillis, fallbackCheck.timestamp,
                        waterfallAuditResult, auctionResponse, exchangeFallback, fallbackCheck.winner,
                        fallbackCheck.resultSource, pendingExchangeFallback
                    )
                )
            }
        }
        // All three paths complete a fresh future, and forwardResult passes its outcome on to
        // resultFuture using executorService.
        forwardResult(auctionResultFuture, resultFuture, executorService)
    }

    /**
     * Recursive: each call looks only at the first mode and, if that mode yields no successful
     * fill, calls itself with the rest of the list. An empty list ends the recursion with the
     * current time and no winner, so the depth is one more than the number of modes. Modes not
     * handled here, such as NONE, simply pass on to the next.
     */
    fun checkFallbacks(
        fallbackModes: List<FallbackMode>,
        waterfallAuditResult: WaterfallAuditResult,
        exchangeFallback: AdStateTracker,
        reason: FallbackReason
    ): FallbackCheck {
        val mode = fallbackModes.firstOrNull()
            ?: return FallbackCheck(clockHelper.currentTimeMillis, null, null)

        val fallbackWinner: FallbackWinner? = when (mode) {
            FallbackMode.EXCHANGE -> {
                val hasPotentialFill = exchangeFallback.state.hasPotentialFill
                // The exchange result is taken only when the placement allows exchange fallback
                // and the tracker's result was fetched successfully. hasPotentialFill only changes
                // the log text.
                if (placement.canFallbackToExchange()) {
                    exchangeFallback.getFallbackResult(mediationRequest, ExchangeFallbackListener(this, reason))
                        ?.takeIf { it.fetchResult.isSuccess }
                        ?.let { FallbackWinner(it, ResultSource.ExchangeFallback(reason)) }
                } else {
                    Logger.info(
                        "PlacementRequest - Exchange fallback - 'exchange_fallback' flag is false: " +
                                (if (hasPotentialFill) "not using the exchange fallback (potential) fill"
                                else "no exchange fallback fill to be discarded")
                    )
                    null
                }
            }

            FallbackMode.WATERFALL, FallbackMode.WATERFALL_AFTER_EXCHANGE -> {
                if (!placement.canFallbackToMediation()) {
                    Logger.info(
                        "PlacementRequest - Waterfall fallback - 'mediation_fallback' flag is false: " +
                                (if (waterfallAuditResult.hasTmnFill()) "discarding TMN fill"
                                else "no TMN fill to be discarded")
                    )
                    null
                } else {
                    val tmnFill = waterfallAuditResult.findTmnFill()
                    if (tmnFill != null) {
                        val networkModel = tmnFill.networkModel
                        Logger.info("PlacementRequest - Waterfall fallback - Falling back to mediation [${networkModel.name} - ${networkModel.instanceId}].")
                    } else {
                        Logger.info("PlacementRequest - Waterfall fallback - there is no TMN fill to fall back to")
                    }
                    // A waterfall fallback that comes after the exchange, while the exchange
                    // tracker is still NOT_LOADED or LOADING, is labelled WaterfallBeforeExchange.
                    // Otherwise it carries the given reason as WaterfallFallback. The analytics
                    // report is sent only when a TMN fill is actually used.
                    if (tmnFill != null) {
                        val resultSource: ResultSource =
                            if (mode == FallbackMode.WATERFALL_AFTER_EXCHANGE &&
                                (exchangeFallback.state == AdStateTracker.State.NOT_LOADED ||
                                        exchangeFallback.state == AdStateTracker.State.LOADING)
                            ) {
                                ResultSource.WaterfallBeforeExchange()
                            } else {
                                ResultSource.WaterfallFallback(reason)
                            }
                        analyticsReporter.reportWaterfallFallback(
                            tmnFill.networkModel, adUnit, mediationRequest, resultSource
                        )
                        FallbackWinner(tmnFill, resultSource)
                    } else {
                        null
                    }
                }
            }

            else -> null
        }

        return if (fallbackWinner != null) {
            FallbackCheck(clockHelper.currentTimeMillis, fallbackWinner.winner, fallbackWinner.resultSource)
        } else {
            checkFallbacks(fallbackModes.drop(1), waterfallAuditResult, exchangeFallback, reason)
        }
    }

    /**
     * Closes the non-traditional request and merges its results with the waterfall's into one
     * WaterfallAuditResult ranked by cpm. endTimeMillis is taken before the pending fetches are
     * collected, so the audit's end time does not include that collection.
     */
    fun buildAuditResult(
        nonTraditionalRequest: NonTraditionalNetworksRequest,
        auditResult: WaterfallAudit.AuditResult?,
        startTimeMillis: Long,
        e: Throwable?
    ): WaterfallAuditResult {
        // Wait for other nonTraditional instances to settle
        val endTimeMillis = clockHelper.currentTimeMillis
        // compareAndSet ensures the pending fetches are collected only once: only the call that
        // flips cancelled from false to true adds them to entries.
        if (nonTraditionalRequest.cancelled.compareAndSet(false, true)) {
            val pendingEntries = nonTraditionalRequest.entries
            val pendingFetches = nonTraditionalRequest.pendingFetches
            pendingEntries.addAll(pendingFetches.mapNotNull { (networkModel, lastEntry) ->
                val requestAdapterPool = nonTraditionalRequest.adapterPool
                // The adapter pool is locked while the adapter is looked up. A network with no
                // non-traditional adapter is dropped from the results by mapNotNull.
                val adapter = synchronized(requestAdapterPool) {
                    requestAdapterPool.getAdapter(networkModel.name, true)
                } as NonTraditionalNetworkAdapter?
                adapter?.let {
                    val fetchResultEvaluationTimestamp =
                        nonTraditionalRequest.clockHelper.currentTimeMillis
                    Logger.debug("NonTraditionalNetworksRequest - checking fetch result for ${networkModel.name} instance id ${networkModel.instanceId}")
                    // The fetch result defaults to the factory's timeout, so a fetch still running
                    // here, or one whose future threw, is recorded as timed out.
                    var fetchResult: FetchResult = nonTraditionalRequest.fetchResultFactory.timeout
                    val fetchResultFutureInstance = lastEntry.fetchResultFuture
                    if (fetchResultFutureInstance.isDone) {
                        try {
                            fetchResult = fetchResultFutureInstance.get()
                        } catch (exception: Exception) {
                            Logger.debug("NonTraditionalNetworksRequest - error when getting the fetch result - $exception")
                        }
                    }
                    // A timeout is reported with the time between lastEntry.timeoutMillis and the
                    // moment evaluation began. Example: 5200 minus 5000 gives 200.
                    if (fetchResult.fetchFailure?.errorType == RequestFailure.TIMEOUT) {
                        val timeSpentUntilTimeout =
                            fetchResultEvaluationTimestamp - lastEntry.timeoutMillis
                        nonTraditionalRequest.analyticsReporter.onNonTraditionalTimeout(
                            nonTraditionalRequest.mediationRequest,
                            networkModel,
                            timeSpentUntilTimeout,
                            lastEntry.fetchContext
                        )
                    }

                    // A missing prediction or floor counts as 0.0. The floor becomes the result's
                    // pricing value and the predicted eCPM becomes its cpm, which the ranking
                    // below sorts on.
                    val price =
                        adapter.getPredictedEcpm(networkModel.requestFormat, networkModel.instanceId) ?: 0.0
                    val priceFloor =
                        adapter.getBidFloor(networkModel.requestFormat, networkModel.instanceId) ?: 0.0

                    val instanceStatus = fetchResult.toResultStatus()
                    // A status is posted only when the fetch result maps to one. Results without a
                    // status are still added to entries.
                    if (instanceStatus != null) {
                        NonTraditionalNetworksRequest.postInstanceStatus(networkModel, instanceStatus, priceFloor)
                    }

                    NetworkResult.Builder(
                        fetchResult,
                        networkModel,
                        adapter,
                        nonTraditionalRequest.mediationRequest.requestId
                    )
                        .setPricingValue(priceFloor)
                        .setCpm(price)
                        .setExtraInstanceData(
                            mapOf(
                                "predicted_ecpm" to price,
                                "ecpm_override" to price
                            )
                        )
                        .setDemandSource(adapter.getMarketingName())
                        .build()
                }
            })
        }
        val entries = nonTraditionalRequest.entries
        val auctionWinners = auditResult?.networkResults ?: listOf()

        // sortedByDescending is stable, so at equal cpm the waterfall results stay ahead of the
        // non-traditional ones. Example: a waterfall fill at 1.2 and a non-traditional fill at 1.5
        // make the non-traditional one the winner, as it is the first successful result in this
        // order.
        val sortedNetworkResults =
            (auctionWinners + entries).sortedByDescending { it.cpm }

        val winner = sortedNetworkResults.find { it.fetchResult.isSuccess }
        val waterfallSteps = auditResult?.waterfallSteps

        val waterfallAuditResult = WaterfallAuditResult(
            placement, adUnit, mediationRequest, winner,
            startTimeMillis, endTimeMillis, sortedNetworkResults, waterfallSteps
        )

        // A failed waterfall leaves auditResult null. The audit then holds only the
        // non-traditional entries and no waterfall steps, and the error is logged.
        if (auditResult == null) {
            Logger.error(
                "PlacementRequest - Error while evaluating the networks within the waterfall",
                e
            )
        }

        Logger.debug { describeAuditResult(waterfallAuditResult) }
        return waterfallAuditResult
    }

    /**
     * Debug box of the merged results in cpm order, printing "None" under the heading when there
     * are none.
     */
    private fun describeAuditResult(result: WaterfallAuditResult): String {
        val requestHeader = "Requested placement - ${result.placement.name} " +
                "(id: ${result.placement.id}) with ad type - ${result.placement.adType}"

        val networkResults =
            result.networkResults
        val networks = if (networkResults.isEmpty()) TreeNode(
            "Waterfall results",
            listOf(TreeNode("None", listOf()))
        ).render() else TreeNode(
            "Waterfall results",
            networkResults.map {
                networkResultNode(it)
            }).render()

        val networkTypeDescription = StringBuilder()
            .append(networkNode(result.mediationRequest).render())
            .append("\n\n|")
            .append(networks).toString().trimMargin()
        return "\n\n${drawBox(requestHeader, networkTypeDescription)}"
    }

    /**
     * A programmatic model counts as PROGRAMMATIC only if the pool's adapter for its name is a
     * ProgrammaticNetworkAdapter; otherwise it goes to UNSUPPORTED_PROGRAMMATIC. Among the rest, a
     * networkType of 4 gives NON_TRADITIONAL and every other type gives TRADITIONAL. The
     * programmatic check is made before the type check.
     */
    private fun NetworkModel.getNetworkGroup(): NetworkGroup {
        return when {
            isProgrammatic() -> {
                if (adapterPool.getAdapter(name, false) is ProgrammaticNetworkAdapter) {
                    NetworkGroup.PROGRAMMATIC
                } else {
                    Logger.debug("Programmatic implementation for \"$name\" missing - filtering it from the programmatic bucket...")
                    NetworkGroup.UNSUPPORTED_PROGRAMMATIC
                }
            }

            networkType == 4 ->
                NetworkGroup.NON_TRADITIONAL

            else ->
                NetworkGroup.TRADITIONAL
        }
    }

    /**
     * Result of checkFallbacks: the time the check ended, plus the winning fill and its source,
     * both null when no fallback mode produced a fill.
     */
    @VisibleForTesting
    class FallbackCheck(
        val timestamp: Long,
        val winner: NetworkResult?,
        val resultSource: ResultSource?
    )

    /**
     * A fill found by one fallback mode, together with the source label that mode assigns to it.
     */
    class FallbackWinner(
        val winner: NetworkResult,
        val resultSource: ResultSource
    )
}
