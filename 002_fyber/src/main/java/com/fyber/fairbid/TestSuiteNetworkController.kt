/*
 * Runs test-suite fetch and show requests for one network adapter and keeps the lists of
 * placements whose ad units use that adapter. updatePlacements sorts the adapter's entries into
 * standard, programmatic and additional lists and posts them to the main-thread event bus; it runs
 * at construction and on every placement change delivered to placementChangeListener. fetch sends
 * an analytics event and then either asks the adapter directly or, once the mediation config has
 * loaded, runs a single-network auction whose outcome passes through handleAuctionResult,
 * AuctionLoader and handleNetworkResult into the returned future. show builds a display request
 * and hands it to the adapter.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.DeviceInfo
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import org.json.JSONObject

/**
 * Wraps the adapter whose placements are managed; sdkConfiguration is consulted only for the
 * per-ad-type disable_marketplace flag in startTestSuiteFetch.
 */
internal class TestSuiteNetworkController(
    private val networkAdapter: NetworkAdapter,
    private val sdkConfiguration: SdkConfiguration,
) {
    /**
     * Entries that are neither programmatic nor of network type 4; updatePlacements replaces the
     * whole list on each run instead of editing it.
     */
    var standardPlacements = emptyList<PlacementMetadata>()
        private set
    /**
     * Entries whose network model reports isProgrammatic(); fetch does not find them in the
     * direct-path lists, so they always go through the test-suite auction.
     */
    var programmaticPlacements = emptyList<PlacementMetadata>()
        private set

    /**
     * Nullable only in type: init runs updatePlacements, which always assigns a list, and fetch
     * relies on that with its non-null assertion.
     */
    var additionalPlacements: List<PlacementMetadata>? = null
        private set

    /**
     * The helpers are obtained from DeviceInfo once; executor runs every future listener
     * registered in this class, so result handling happens on it.
     */
    private val clock = DeviceInfo.clockHelper()
    private val screenUtils = DeviceInfo.screenUtils()
    private val executor = DeviceInfo.scheduledExecutor()
    private val fetcher = DeviceInfo.networkFetcher()

    /**
     * Forwards each placement change event to updatePlacements with the event's placement map, so
     * the lists and bus messages follow placement updates.
     */
    val placementChangeListener: EventStream.EventListener<IPlacementsHandler.PlacementChangeEvent> =
        EventStream.EventListener { onPlacementChanged(it) }

    /**
     * Assigned only by refreshTestModeInfo when the adapter supports test mode and is initialised;
     * otherwise it keeps its last value, starting at null.
     */
    var testModeInfo: Pair<String, Boolean>? = null
        private set

    /**
     * Placements are classified before any other member can be used, which guarantees
     * additionalPlacements is non-null for fetch.
     */
    init {
        updatePlacements(DeviceInfo.placementsHandler().placements)
        refreshTestModeInfo()
    }

    private fun onPlacementChanged(event: IPlacementsHandler.PlacementChangeEvent) {
        updatePlacements(event.placements)
    }

    /**
     * Completes the caller's future from the AuctionLoader outcome. An error whose message
     * contains "No fill" becomes the factory's noFill result, other errors fail the future, and a
     * result passes through only when its network model is programmatic. For example, an exception
     * with message "request failed: No fill" yields a noFill FetchResult, not an exception.
     */
    private fun handleNetworkResult(
        future: SettableFuture<FetchResult>,
        result: NetworkResult?,
        e: Throwable?,
    ) {
        if (e != null) {
            val message = e.message
            if (message != null && message.contains("No fill")) {
                future.set((DeviceInfo.components.fetchResultFactory.value as FetchResult.Factory).noFill)
            } else {
                future.setException(e)
            }
        } else if (result != null) {
            // A non-programmatic winner is reported as noFill instead of with its own fetch
            // result.
            if (result.networkModel.isProgrammatic()) {
                future.set(result.fetchResult)
            } else {
                future.set((DeviceInfo.components.fetchResultFactory.value as FetchResult.Factory).noFill)
            }
        }
    }

    /**
     * Second stage after startAuction. Errors are mapped exactly as in handleNetworkResult. A
     * PmnAdAuction outcome is loaded through an AuctionLoader whose result is then passed to
     * handleNetworkResult, and any other auction result completes the future with noFill.
     */
    private fun handleAuctionResult(
        future: SettableFuture<FetchResult>,
        placementData: PlacementMetadata,
        mediationRequest: MediationRequest,
        auctionResult: ExchangeFallbackResult?,
        e: Throwable?,
    ) {
        if (e != null) {
            val message = e.message
            if (message != null && message.contains(
                    "No fill"
                )
            ) {
                future.set((DeviceInfo.components.fetchResultFactory.value as FetchResult.Factory).noFill)
            } else {
                future.setException(e)
            }
        } else if (auctionResult != null) {
            if (auctionResult is PmnAdAuction) {
                val components = DeviceInfo.components
                // The loader is built from the same placement, ad unit and request used for the
                // auction. Its logger prefixes each line through AuctionLogFormatter, giving
                // "<type> - <placement name> - <message>".
                val networkFuture = AuctionLoader(
                    placementData.placement,
                    placementData.adUnit,
                    mediationRequest,
                    components.adapterPool(),
                    screenUtils,
                    components.fetchResultFactory.value as FetchResult.Factory,
                    components.analyticsReporter(),
                    clock,
                    executor,
                    false,
                    FormattingLogger("Test suite Auction Loader", this, AuctionLogFormatter(placementData)),
                ).load(auctionResult)
                // Chains the loader's future into the caller's future on executor, so the caller
                // waits on one future across both stages.
                val listener = SettableFuture.Listener { result: NetworkResult?, t: Throwable? ->
                    handleNetworkResult(future, result, t)
                }
                networkFuture.addListener(listener, executor)
            } else {
                future.set((DeviceInfo.components.fetchResultFactory.value as FetchResult.Factory).noFill)
            }
        }
    }

    /**
     * Builds a one-network auction for placementData: a synthetic NetworkModel for this adapter, a
     * test-suite MediationRequest, a network fetch, and a MarketplaceRequest whose auction future
     * is handed to handleAuctionResult. fetch calls it only after the mediation config has loaded,
     * because it reads mediationConfig() for bannerConfig and exchangeData.
     */
    private fun startTestSuiteFetch(
        placementData: PlacementMetadata,
        options: InternalBannerOptions?,
        future: SettableFuture<FetchResult>,
    ) {
        // Describes this adapter's instance for the placement, using its ad unit id, instance id
        // and data. The four price values are zero, and the intent-offer data is parsed from an
        // empty JSON object.
        val networkModel = NetworkModel(
            networkAdapter.canonicalName,
            -1,
            placementData.adType,
            2,
            placementData.adUnit.id,
            placementData.instanceId,
            emptyList(),
            placementData.data,
            0.0,
            0.0,
            0.0,
            0.0,
            IntentOfferData.fromJson(JSONObject()),
            0,
        )
        val networks = listOf(networkModel)

        val mediationRequest = MediationRequest(placementData.adType, placementData.placementId)
        mediationRequest.setTestSuiteRequest()
        mediationRequest.setInternalBannerOptions(options)

        // Banner requests get a refresh no-fill limit from the mediation config's banner settings,
        // falling back to 3 when refresh_no_fill_limit is absent.
        if (placementData.adType == Constants.AdType.BANNER) {
            mediationRequest.setBannerRefreshLimit(
                DeviceInfo.components.mediationConfig().sdkConfiguration.bannerConfig()
                    .get("refresh_no_fill_limit", 3)
            )
        }
        mediationRequest.setMediationSessionId("00000000")
        // The fetch future is not awaited here; it is passed to MarketplaceRequest below, which
        // receives the networks' results through it.
        val networksFuture = fetcher.fetch(
            networks,
            mediationRequest,
            3000L,
        )

        // The auction only runs against this adapter's network
        val adUnit = placementData.adUnit.withNetworks(networks)
        val components = DeviceInfo.components

        // The marketplace request sees only the single-network ad unit from above, so the auction
        // cannot pick another network's instance.
        val marketplaceRequest = MarketplaceRequest(
            mediationRequest,
            networksFuture,
            placementData.placement,
            adUnit,
            components.mediationConfig().exchangeData,
            components.adapterPool(),
            executor,
            clock,
            components.userSessionTracker(),
            components.analyticsReporter(),
            false,
            true,
            null,
            SettableFuture.create(),
            components.dataHolder(),
        )

        // Audit record for the auction, with both of its timestamps taken from the clock at this
        // moment.
        val placementAuditData = WaterfallAuditResult(
            placementData.placement,
            placementData.adUnit,
            mediationRequest,
            clock.getCurrentTimeMillis(),
            clock.getCurrentTimeMillis(),
        )

        // updatePlacements drops UNKNOWN entries, so metadata taken from the controller's lists
        // never reaches the throwing branch.
        val configVm = when (placementData.adType) {
            Constants.AdType.BANNER -> sdkConfiguration.bannerConfig()
            Constants.AdType.INTERSTITIAL -> sdkConfiguration.interstitialConfig()
            Constants.AdType.REWARDED -> sdkConfiguration.rewardedConfig()
            Constants.AdType.UNKNOWN -> throw IllegalArgumentException("Should not happen™")
        }

        // The auction timeout comes from the ad unit configuration with default 5 and is cast
        // through Number, so a stored 5.0 or 5L both become Int 5. disable_marketplace defaults to
        // false when the key is missing.
        val auctionFuture = marketplaceRequest.startAuction(
            placementData.adUnit.auctionId,
            (placementData.adUnit.configuration.get(
                "auction_request_timeout",
                5
            ) as Number).toInt(),
            placementAuditData,
            configVm.get("disable_marketplace", false) as Boolean,
            DeviceInfo.deviceUtils(),
            components.renderingEngine(),
            components.sdkVersion(),
            components.privacyHandler().isAdvertisingIdDisabled,
            components.exchangeAdNetwork.value,
            components.activityProvider(),
        )
        auctionFuture.addListener(
            { result: ExchangeFallbackResult?, t: Throwable? ->
                handleAuctionResult(future, placementData, mediationRequest, result, t)
            },
            executor,
        )
    }

    /**
     * Returns a future for the placement's fetch result. On the direct path it is the adapter's
     * own future. On the auction path it completes later on executor, possibly long after this
     * call returns.
     */
    fun fetch(
        placementData: PlacementMetadata,
        internalBannerOptions: InternalBannerOptions?,
    ): SettableFuture<FetchResult> {
        // Non-banner fetches are reported as REQUEST events and banner fetches as SHOW events.
        // Since show() sends SHOW only for non-banners, each ad type yields one SHOW event per
        // fetch-and-show pair.
        if (placementData.adType != Constants.AdType.BANNER) {
            val analyticsReporter = DeviceInfo.components.analyticsReporter()
            val event = analyticsReporter.eventFactory.createEvent(EventType.TEST_SUITE_REQUEST_FROM_NETWORK_SCREEN)
            event.extraData = NetworkInstanceData(networkAdapter.canonicalName, placementData.instanceId)
            analyticsReporter.eventSender.sendEvent(event, false)
        } else {
            val analyticsReporter = DeviceInfo.components.analyticsReporter()
            val event = analyticsReporter.eventFactory.createEvent(EventType.TEST_SUITE_SHOW_FROM_NETWORK_SCREEN)
            event.extraData = NetworkInstanceData(networkAdapter.canonicalName, placementData.instanceId)
            analyticsReporter.eventSender.sendEvent(event, false)
        }

        // Standard and additional placements are fetched straight from the adapter,
        // the others go through a test suite auction once the configuration is loaded
        if (placementData in standardPlacements || placementData in additionalPlacements!!) {
            // Direct path: the options name this adapter, the ad type and the instance id, with
            // the banner options passed through. The adapter's fetch-result future is returned
            // unchanged.
            val fetchOptions = FetchOptions.builder(
                networkAdapter.canonicalName,
                placementData.adType,
                screenUtils,
            )
                .setNetworkInstanceId(placementData.instanceId)
                .setInternalBannerOptions(internalBannerOptions)
                .build()
            val networkFuture = networkAdapter.fetch(fetchOptions)
            return networkFuture.fetchResultFuture
        }

        // Auction path: this future starts empty and is completed by handleAuctionResult or
        // handleNetworkResult.
        val future = SettableFuture.create<FetchResult>()

        // startTestSuiteFetch reads the mediation config, so it is deferred until loadedFuture
        // completes and then runs on executor.
        DeviceInfo.components.mediationConfig().loadedFuture.addListener({
            startTestSuiteFetch(placementData, internalBannerOptions, future)
        }, executor)

        return future
    }

    /**
     * Displays the placement through the adapter with a new test-suite display request whose
     * placement result and display timestamps come from the clock now. It has no direct/auction
     * split, and the display request gets the shared executor service.
     */
    fun show(placementData: PlacementMetadata): AdDisplay {
        val request = MediationRequest(placementData.adType, placementData.placement.id)
        request.setTestSuiteRequest()

        val requestResult = PlacementRequestResult(
            placementData.placement,
            placementData.adUnit,
            request,
            clock.getCurrentTimeMillis(),
            clock.getCurrentTimeMillis(),
        )

        val displayRequest = DisplayRequest(
            requestResult,
            clock.getCurrentTimeMillis(),
            clock,
            DeviceInfo.components.executorService(),
            null,
        )

        if (placementData.adType != Constants.AdType.BANNER) {
            val analyticsReporter = DeviceInfo.components.analyticsReporter()
            val event = analyticsReporter.eventFactory.createEvent(EventType.TEST_SUITE_SHOW_FROM_NETWORK_SCREEN)
            event.extraData = NetworkInstanceData(networkAdapter.canonicalName, placementData.instanceId)
            analyticsReporter.eventSender.sendEvent(event, false)
        }

        return networkAdapter.show(
            placementData.adType,
            placementData.instanceId,
            displayRequest
        )
    }

    /**
     * Rebuilds the three placement lists from a placements map by walking every ad unit's networks
     * and keeping only entries named after this adapter with a known ad type. Each kept entry
     * lands in exactly one list, checked in order: programmatic first, then network type 4 as
     * additional, else standard. For example, a programmatic entry with networkType 4 goes only to
     * programmaticPlacements. An empty map clears all three lists.
     */
    fun updatePlacements(map: Map<Int, Placement>) {
        val nonProgrammaticPlacements = mutableListOf<PlacementMetadata>()
        val programmaticPlacements = mutableListOf<PlacementMetadata>()
        val additionalPlacements = mutableListOf<PlacementMetadata>()
        // The fields are assigned only after all local lists are complete, each replacing the
        // previous list as a whole.
        for (placement in map.values) {
            for (adUnit in placement.adUnits) {
                adUnit.networks
                    .filter {
                        it.name == networkAdapter.canonicalName && it.adType != Constants.AdType.UNKNOWN
                    }
                    .forEach {
                        val placementMetadata =
                            PlacementMetadata(
                                it.name,
                                it.instanceId,
                                it.adType,
                                placement,
                                adUnit,
                                it.placementId,
                                it.data,
                            )
                        if (it.isProgrammatic()) {
                            programmaticPlacements.add(placementMetadata)
                        } else if (it.networkType == 4) {
                            additionalPlacements.add(placementMetadata)
                        } else {
                            nonProgrammaticPlacements.add(placementMetadata)
                        }
                    }
            }
        }
        this.standardPlacements = nonProgrammaticPlacements
        this.programmaticPlacements = programmaticPlacements
        this.additionalPlacements = additionalPlacements
        val eventBusMainThread = EventBus.eventBusMainThread

        // Publishes the standard (33), programmatic (34) and additional (35) placement lists
        val msgStd = eventBusMainThread.obtainMessage(33)
        // Each message carries the adapter's marketing name paired with a toList() copy, so
        // receivers hold lists separate from the fields.
        msgStd.obj = networkAdapter.marketingName to standardPlacements.toList()
        eventBusMainThread.sendMessage(msgStd)

        val msgProg = eventBusMainThread.obtainMessage(34)
        msgProg.obj = networkAdapter.marketingName to programmaticPlacements.toList()
        eventBusMainThread.sendMessage(msgProg)

        val msgAdditional = eventBusMainThread.obtainMessage(35)
        msgAdditional.obj =
            networkAdapter.marketingName to additionalPlacements.toList()
        eventBusMainThread.sendMessage(msgAdditional)
    }

    /**
     * Only an adapter that has test mode and is already initialised updates testModeInfo and posts
     * the adapter's test-mode pair as message 8 on the main-thread bus. Otherwise nothing is
     * stored or sent.
     */
    fun refreshTestModeInfo() {
        if (networkAdapter.hasTestMode && networkAdapter.isInitialized) {
            testModeInfo = networkAdapter.testModeInfo
            val mainThread = EventBus.eventBusMainThread
            val message = mainThread.obtainMessage(8)
            message.obj = networkAdapter.testModeInfo
            mainThread.sendMessage(message)
        }
    }
}
