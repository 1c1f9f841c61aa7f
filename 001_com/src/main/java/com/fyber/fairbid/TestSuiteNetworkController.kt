/*
 * Drives one network's ad instances from the test suite network screen. It sorts the configured
 * placements into bidding, non-traditional and remaining instances and posts each list on the
 * main-thread event bus. The screen can then fetch, show and destroy those instances. A fetch for
 * an instance in neither the ready list nor the non-traditional list waits for the SDK
 * configuration to load and then runs a one-network auction; any other fetch goes straight to the
 * adapter. Every fetch, show and destroy also sends an analytics event tagged with the adapter's
 * canonical name and the instance id.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.ShowOptions
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.abstr.FetchCacheKeyPlacementIdProvider
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.IPlacementsHandler
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import kotlin.text.contains
import org.json.JSONObject
import java.util.ArrayList

/**
 * Bound to a single adapter, whose canonical name and configured aliases decide which network
 * models from the placements belong to this controller.
 */
class TestSuiteNetworkController(
    val networkAdapter: NetworkAdapter,
    private val sdkConfiguration: SdkConfiguration,
    val placementIdProvider: FetchCacheKeyPlacementIdProvider,
) {
    private val clockHelper = FairBidInternal.getClockHelper()
    private val screenUtils = FairBidInternal.getScreenUtils()

    private val executor = FairBidInternal.getExecutor()

    /**
     * Used only by the auction path, to fetch programmatic networks for the one-model waterfall
     * built there.
     */
    private val waterfallFetcher = FairBidInternal.getProgrammaticInfoRetriever()

    /**
     * Non-bidding, non-non-traditional instances; these lists are replaced wholesale on every
     * updatePlacements call, never merged.
     */
    private var readyInstances = listOf<AdPlacement>()
    /**
     * Bidding instances; fetchAd sends these through the auction path because they are in neither
     * readyInstances nor nonTraditionalInstances.
     */
    private var loadedInstances = listOf<AdPlacement>()

    /**
     * Declared nullable, but init assigns it through updatePlacements, so the non-null assertion
     * in fetchAd holds on any constructed controller.
     */
    private var nonTraditionalInstances: ArrayList<AdPlacement>? = null

    /**
     * Re-sorts the instances whenever it receives a placement change event, and posts the new
     * lists again.
     */
    val placementsListener =
        EventStream.EventListener<IPlacementsHandler.PlacementChangeEvent> {
            updatePlacements(it.placements)
        }

    /**
     * Stays null unless the adapter reports test mode and is already initialized at construction
     * time.
     */
    var testModeInfo: Pair<*, *>? = null

    init {
        // Must run first, because it fills nonTraditionalInstances, which fetchAd asserts
        // non-null; the cast throws if the handler is not a PlacementsHandler.
        updatePlacements((FairBidInternal.getPlacementsHandler() as PlacementsHandler).placements)
        FairBidInternal.getPlacementsHandler().addPlacementsListener(executor, placementsListener)
        if (networkAdapter.hasTestMode && networkAdapter.isInitialized) {
            testModeInfo = networkAdapter.getTestModeInfo()
            // Publish the adapter's test mode info to the test suite screens
            val eventBusMainThread = EventBus.eventBusMainThread
            // Message code 8 carries the test mode info; adapters without test mode, or not yet
            // initialized, post nothing here.
            val message = eventBusMainThread.obtainMessage(8)
            message.obj = networkAdapter.getTestModeInfo()
            eventBusMainThread.sendMessage(message)
        }
    }

    /**
     * Rebuilds the three instance lists from every placement and ad unit, keeps only network
     * models matching this adapter with a known ad type, then posts each list paired with the
     * adapter's marketing name.
     */
    private fun updatePlacements(placements: Map<Int, Placement>) {
        val availableInstances = arrayListOf<AdPlacement>()
        val loadedInstances = arrayListOf<AdPlacement>()
        val nonTraditionalInstances = arrayListOf<AdPlacement>()

        placements.values.forEach { placement ->
            placement.adUnits.forEach { adUnit ->
                adUnit.networks.filter {
                    // Matches a network model's name against the adapter's canonical name combined
                    // with its configured aliases.
                    networkAdapter.canonicalName == it.name ||
                        networkAdapter.configuration?.aliases?.contains(it.name) == true
                }.filter {
                    // UNKNOWN ad types are dropped here, which is why the auction path can throw
                    // on UNKNOWN without a listed instance reaching that branch.
                    it.adType != Constants.AdType.UNKNOWN
                }.forEach { networkModel ->
                    val adPlacement = AdPlacement(
                        name = networkModel.name,
                        instanceId = networkModel.instanceId,
                        adType = networkModel.adType,
                        placement = placement,
                        adUnit = adUnit,
                        priority = networkModel.priority,
                        data = networkModel.instanceConfigs,
                        isBidding = networkModel.isBidding,
                        isSharedInstance = networkModel.allowsAdapterInstanceSharing()
                    )
                    // Bidding is checked first, so a model that is both bidding and
                    // NON_TRADITIONAL ends up in the loaded list, not the non-traditional one.
                    if (networkModel.isBidding) {
                        loadedInstances.add(adPlacement)
                    } else if (networkModel.networkType == NetworkType.NON_TRADITIONAL) {
                        nonTraditionalInstances.add(adPlacement)
                    } else {
                        availableInstances.add(adPlacement)
                    }
                }
            }
        }

        // Assigning new lists means an instance removed from the configuration disappears from the
        // screen on the next update.
        this.readyInstances = availableInstances
        this.loadedInstances = loadedInstances
        this.nonTraditionalInstances = nonTraditionalInstances

        // Each list goes out under its own message code (33 ready, 34 bidding, 35 non-traditional)
        // as a copy, so later reassignments do not alter what was posted.
        EventBus.eventBusMainThread.obtainMessage(33).run {
            obj = networkAdapter.marketingName to this@TestSuiteNetworkController.readyInstances.toList()
            EventBus.eventBusMainThread.sendMessage(this)
        }

        EventBus.eventBusMainThread.obtainMessage(34).run {
            obj = networkAdapter.marketingName to this@TestSuiteNetworkController.loadedInstances.toList()
            EventBus.eventBusMainThread.sendMessage(this)
        }

        EventBus.eventBusMainThread.obtainMessage(35).run {
            obj = networkAdapter.marketingName to this@TestSuiteNetworkController.nonTraditionalInstances?.toList()
            EventBus.eventBusMainThread.sendMessage(this)
        }
    }

    /**
     * Returns a future for the fetch result. Ready and non-traditional instances are fetched by
     * the adapter directly; every other instance is resolved later by fetchTestSuiteAd.
     */
    fun fetchAd(
        instanceMetaData: AdPlacement,
        options: InternalBannerOptions?
    ): SettableFuture<FetchResult> {
        val analyticsReporter = FairBidInternal.getAnalyticsProvider() as AnalyticsReporter
        // Banner fetches are reported as shows
        val event = if (instanceMetaData.adType != Constants.AdType.BANNER) {
            analyticsReporter.eventFactory.create(AnalyticsEventType.TEST_SUITE_REQUEST_FROM_NETWORK_SCREEN)
        } else {
            analyticsReporter.eventFactory.create(AnalyticsEventType.TEST_SUITE_SHOW_FROM_NETWORK_SCREEN)
        }
        event.networkInfo = NetworkInstanceDetails(networkAdapter.canonicalName, instanceMetaData.instanceId)
        analyticsReporter.eventSender.sendEvent(event, false)

        // The auction path needs the loaded SDK configuration, so the work runs on the executor
        // once loadedFuture completes; the caller gets resultFuture immediately and it is
        // completed from the auction listeners.
        if (!(readyInstances + nonTraditionalInstances!!).contains(instanceMetaData)) {
            val resultFuture = SettableFuture.create<FetchResult>()

            FairBidInternal.getSdkConfiguration().loadedFuture.addListener({ _, _ ->
                fetchTestSuiteAd(this, instanceMetaData, options, resultFuture)
            }, executor)

            return resultFuture
        }

        // Just call the adapter to fetch
        return networkAdapter.fetch(
            AdRequestConfig(
                networkAdapter.canonicalName,
                instanceMetaData.adType,
                screenUtils
            ).apply {
                // The instance id is passed as the network instance id, so the adapter fetches
                // exactly this instance.
                networkInstanceId = instanceMetaData.instanceId
                internalBannerOptions = options
            }.run {
                // No ad traits are supplied for direct test suite fetches.
                FetchOptions(adRequest = this, adTraits = null)
            }
        ).fetchResultFuture
    }

    /**
     * Builds a fresh test-suite mediation request and request context for the instance's placement
     * and ad unit, wraps them in a fallback controller, and asks the adapter to show the instance
     * directly.
     */
    fun showAd(placementData: AdPlacement): AdDisplay {
        // No show options exist on this path, so the fallback controller always receives null.
        val showOptions: ShowOptions? = null

        // test suite mediation request used for the show
        val request = MediationRequest(placementData.adType, placementData.placement.id)
            .apply { setTestSuiteRequest() }

        // The request id is taken from the current clock time, so each show gets its own context.
        val requestContext = WaterfallRequestContext(
            placement = placementData.placement,
            adUnit = placementData.adUnit,
            mediationRequest = request,
            requestStartTime = clockHelper.currentTimeMillis,
            fallbackValue = clockHelper.currentTimeMillis
        )

        val fallbackManager = ShowFallbackController(
            requestContext, clockHelper.currentTimeMillis, clockHelper, FairBidInternal.getExecutor(),
            placementIdProvider, showOptions
        )

        // Banners already send a show event when they are fetched, in fetchAd, so only the other
        // ad types report the show here.
        if (placementData.adType != Constants.AdType.BANNER) {
            val analyticsReporter = FairBidInternal.getAnalyticsProvider() as AnalyticsReporter
            val event = analyticsReporter.eventFactory.create(AnalyticsEventType.TEST_SUITE_SHOW_FROM_NETWORK_SCREEN)
            event.networkInfo = NetworkInstanceDetails(networkAdapter.canonicalName, placementData.instanceId)
            analyticsReporter.eventSender.sendEvent(event, false)
        }

        // The placement id given to the adapter comes from placementForSharedInstances rather than
        // from the instance directly.
        return networkAdapter.show(
            placementData.adType,
            placementData.instanceId,
            placementIdProvider.placementForSharedInstances(placementData),
            fallbackManager
        )
    }

    /**
     * Only sends a destroy analytics event; no adapter call is made here.
     */
    fun destroyAd(placementData: AdPlacement) {
        val analyticsReporter = FairBidInternal.getAnalyticsProvider() as AnalyticsReporter
        val event = analyticsReporter.eventFactory.create(AnalyticsEventType.TEST_SUITE_DESTROY_FROM_NETWORK_SCREEN)
        event.networkInfo = NetworkInstanceDetails(networkAdapter.canonicalName, placementData.instanceId)
        analyticsReporter.eventSender.sendEvent(event, false)
    }

    companion object {
        /**
         * Runs a single-network auction for one instance and completes resultFuture with a fetch
         * result, a no-fill result or an exception. It builds a synthetic network model, a
         * one-model waterfall fetch and an ad unit copy around that model, then hands them to an
         * AuctionAgent.
         */
        private fun fetchTestSuiteAd(
            self: TestSuiteNetworkController,
            placement: AdPlacement,
            options: InternalBannerOptions?,
            resultFuture: SettableFuture<FetchResult>
        ) {
            val networkName = self.networkAdapter.canonicalName
            val adType = placement.adType
            val fairBidTier = placement.adUnit.id
            val instanceId = placement.instanceId
            val instanceConfigs = placement.data

            // Synthetic programmatic-mediation model carrying the instance's tier, id and configs;
            // its remaining numeric and list fields are fixed values.
            val networkModel = NetworkModel(
                networkName,
                -1,
                adType,
                NetworkType.PROGRAMMATIC_MEDIATION,
                fairBidTier,
                instanceId,
                listOf(),
                instanceConfigs,
                0.0,
                0.0,
                0.0,
                0.0,
                ExtraData.fromJson(JSONObject()),
                0
            )

            val auctionId = placement.adUnit.exchangeUrl

            val request = MediationRequest(placement.adType, placement.placement.id)
            request.setTestSuiteRequest()

            request.internalBannerOptions = options
            // Only banner requests get a refresh limit, read with 3 given as the default.
            if (placement.adType == Constants.AdType.BANNER) {
                request.bannerRefreshLimit =
                    FairBidInternal.getSdkConfiguration().sdkConfiguration
                        .bannerParameters()["refresh_no_fill_limit", 3]
            }

            request.mediationSessionId = "00000000"

            // The waterfall holds only the synthetic model and is given a 3000 ms timeout.
            val waterfallFuture = self.waterfallFetcher.fetchProgrammaticNetworks(
                programmaticNetworks = listOf(networkModel),
                mediationRequest = request,
                timestamp = 3000L
            )

            val exchangeData = FairBidInternal.getSdkConfiguration()
                .exchangeData

            // Copies the real ad unit's ids and parameters but replaces its networks with the
            // synthetic model, so the auction sees only this network.
            val adUnit = placement.adUnit.run {
                AdUnit(
                    name = name,
                    adUnitId = adUnitId,
                    cappingRules = cappingRules,
                    waterfallItems = listOf(networkModel),
                    defaultValueProvider = defaultValueProvider,
                    exchangeUrl = auctionId,
                    autoRequest = TriState.values().first { it.value == autoRequestOptions.forceAutoRequest },
                    refreshIntervalInSec = refreshIntervalInSec,
                    fastFirstRequest = fastFirstRequest,
                    fallbackUrl = fallbackUrl
                )
            }

            // Not a fallback auction and demand test ads are asked for; no logger is given, and
            // auctionResult is a new future that the agent completes.
            val auctionAgent = AuctionAgent(
                mediationRequest = request,
                programmaticNetworkInfos = waterfallFuture,
                placement = placement.placement,
                adUnit = adUnit,
                exchangeData = exchangeData,
                adapterPool = FairBidInternal.getAdapterPool(),
                executorService = self.executor,
                clockHelper = self.clockHelper,
                idUtils = FairBidInternal.getIdUtils(),
                analyticsReporter = FairBidInternal.getAnalyticsProvider(),
                isFallback = false,
                isDemandTestMode = true,
                logger = null,
                auctionResult = SettableFuture.create(),
                analyticsDataHolder = FairBidInternal.getDataHolder()
            )

            // audit result for the test suite auction request
            val auditResult = WaterfallAuditResult(
                placement.placement,
                placement.adUnit,
                request,
                null,
                self.clockHelper.currentTimeMillis,
                self.clockHelper.currentTimeMillis,
                null,
                null
            )

            // Picks the ad-type parameters that supply disable_marketplace; UNKNOWN cannot arrive
            // from the sorted lists, because updatePlacements filters it out.
            val parameterRetriever = when (placement.adType) {
                Constants.AdType.INTERSTITIAL -> self.sdkConfiguration.interstitialParameters()
                Constants.AdType.REWARDED -> self.sdkConfiguration.rewardedParameters()
                Constants.AdType.BANNER -> self.sdkConfiguration.bannerParameters()
                Constants.AdType.MREC -> self.sdkConfiguration.mrecParameters()
                Constants.AdType.NATIVE -> self.sdkConfiguration.nativeConfig()
                Constants.AdType.UNKNOWN -> throw IllegalArgumentException("Should not happen™")
            }

            // The auction timeout comes from the ad unit's auction_request_timeout parameter, with
            // 5 given as the default. The flag before the Odt requester is true unless demand test
            // mode (the pmnTestMode test environment property) is on.
            val auctionFuture = auctionAgent.requestAuction(
                auctionId,
                placement.adUnit.parameters["auction_request_timeout", 5],
                auditResult,
                parameterRetriever["disable_marketplace", false],
                FairBidInternal.getUserSessionTracker(),
                FairBidInternal.getInstallIdProvider(),
                FairBidInternal.getPrivacyHandler(),
                System.getProperty("fairbid.exchange.testEnvironmentConfiguration.pmnTestMode") != "PMN_ENABLED",
                FairBidInternal.getOdtIdRequester(),
                FairBidInternal.getUser()
            )

            // An error whose message contains "No fill" becomes a no-fill result, and any other
            // error is set as the exception. A PmnAdData result is loaded further, and any other
            // result becomes no fill.
            auctionFuture.addListener(
                { auctionResult, auctionError ->
                    if (auctionError != null) {
                        if (auctionError.message?.contains("No fill") == true) {
                            resultFuture.set(FairBidInternal.getFetchResultFactory().getNoFill())
                        } else {
                            resultFuture.setException(auctionError)
                        }
                    } else if (auctionResult != null) {
                        if (auctionResult is PmnAdData) {

                            // A separate session, not a fallback one; its logger prefixes each
                            // line with the ad type and the placement name.
                            val auctionAdapterMapEvaluator = AuctionSession(
                                placement = placement.placement,
                                adUnit = placement.adUnit,
                                mediationRequest = request,
                                adapterPool = FairBidInternal.getAdapterPool(),
                                screenUtils = self.screenUtils,
                                fetchResultFactory = FairBidInternal.getFetchResultFactory(),
                                analyticsProvider = FairBidInternal.getAnalyticsProvider(),
                                clockHelper = self.clockHelper,
                                executor = self.executor,
                                fallback = false,
                                // Test Suite Loader
                                logger = ObjectLogger("Test suite Auction Loader", self) {
                                    "${placement.adType} - ${placement.placement.name} - $it"
                                }
                            )

                            // Loading the auction result follows the same error mapping as the
                            // auction listener above.
                            auctionAdapterMapEvaluator.load(auctionResult).addListener({ evaluationResult, evaluationError ->
                                if (evaluationError != null) {
                                    if (evaluationError.message?.contains("No fill") == true) {
                                        resultFuture.set(FairBidInternal.getFetchResultFactory().getNoFill())
                                    } else {
                                        resultFuture.setException(evaluationError)
                                    }
                                } else if (evaluationResult != null) {
                                    // The loaded fetch result is returned only when the winning
                                    // model is bidding; for example, a winning non-bidding model
                                    // yields no fill even though an evaluation result exists.
                                    if (evaluationResult.networkModel.isBidding) {
                                        resultFuture.set(evaluationResult.fetchResult)
                                    } else {
                                        resultFuture.set(FairBidInternal.getFetchResultFactory().getNoFill())
                                    }
                                }
                            }, self.executor)
                        } else {
                            resultFuture.set(FairBidInternal.getFetchResultFactory().getNoFill())
                        }
                    }
                },
                self.executor
            )
        }
    }
}
