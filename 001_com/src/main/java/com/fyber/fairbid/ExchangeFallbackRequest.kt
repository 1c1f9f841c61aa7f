/*
 * The exchange fallback of one placement (ExchangeFallback2 under the name the state observers
 * use). Made when a placement request starts, it runs its own exchange auction at once (a fallback
 * auction, to the ad unit's fallback_url) and moves through the AuctionState machine: REQUESTING,
 * then FILL or NO_FILL. load turns a fill into a network result by loading it in the Marketplace
 * adapter (LOADING, then LOADED or NOT_LOADED); once that ad is shown the adapter marks the
 * fallback CONSUMED, and an expiry timer may mark it EXPIRED. State changes the current state does
 * not allow are refused by the FallbackStateObserver delegate.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.abstr.FetchCacheKeyPlacementIdProvider
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkInfo
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult
import com.fyber.fairbid.sdk.session.UserSessionTracker
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledThreadPoolExecutor

typealias ExchangeFallback2 = ExchangeFallbackRequest

class ExchangeFallbackRequest internal constructor(
    val placement: Placement,
    private val adUnit: AdUnitConfig,
    private val mediationConfig: MediationConfig,
    private val originalMediationRequest: MediationRequest,
    private val clockHelper: Utils.ClockHelper,
    private val analyticsReporter: MediationEventReporter,
    private val adapterPool: AdapterPool,
    private val executorService: ScheduledThreadPoolExecutor,
    private val idUtils: IdUtils,
    private val trackingIDsUtils: InstallIdProvider,
    private val privacyHandler: PrivacyHandler,
    private val screenUtils: ScreenUtils,
    private val userSessionTracker: UserSessionTracker,
    private val fetchResultFactory: FetchResult.Factory,
    private val odtHandler: OdtIdRequester,
    private val analyticsDataHolder: DataHolder,
    private val user: IUser,
    private val placementIdProvider: FetchCacheKeyPlacementIdProvider
) : ExchangeFallback, InstanceAvailabilityListener {

    /**
     * Visited, as a copy, on every accepted state change.
     */
    val stateListeners: MutableList<FallbackRequest> = mutableListOf()

    /**
     * Callbacks waiting for a state change, keyed by the waiting listener's key.
     */
    val pendingCallbacks = ConcurrentHashMap<Any, CompletableFuture<Any>>()

    override var state: AuctionState by FallbackStateObserver(this)

    private val auctionResult: SettableFuture<AuctionResult> = SettableFuture.create()
    private var loadResult: SettableFuture<NetworkResult?>? = null

    /**
     * Null while the auction is pending or without a fill; 0.0 for a fill whose answer has no price.
     */
    override val price: Double?
        get() = displayAd?.auctionData?.price

    override val displayAd: AuctionBaseAd?
        get() = auctionResult.getValueOrDefault(null) as? MarketplaceAuctionResult

    override val mediationRequest: MediationRequest
        get() = originalMediationRequest

    init {
        startAuction()
    }

    private fun startAuction() {
        val url = adUnit.fallbackUrl
        state = AuctionState.REQUESTING
        if (url == null) {
            Logger.debug("ExchangeFallback - no fallback_url for placement ${placement.name}(id: ${placement.id})")
            state = AuctionState.NO_FILL
            return
        }
        val now = clockHelper.currentTimeMillis
        AuctionAgent(
            originalMediationRequest,
            SettableFuture.create<List<ProgrammaticNetworkInfo>>().apply { set(listOf()) },
            placement,
            adUnit,
            mediationConfig.exchangeData,
            adapterPool,
            executorService,
            clockHelper,
            idUtils,
            analyticsReporter,
            true,
            false,
            null,
            auctionResult,
            analyticsDataHolder
        ).requestAuction(
            url,
            adUnit.getAuctionTimeout(),
            WaterfallAuditResult(placement, adUnit, originalMediationRequest, null, now, now, null, null),
            AdTypeConfigs.forAdType(mediationConfig.sdkConfiguration, placement.adType)["disable_marketplace", false],
            userSessionTracker,
            trackingIDsUtils,
            privacyHandler,
            user.isChild,
            odtHandler,
            user
        ).addListener({ result, _ ->
            state = if (result is MarketplaceAuctionResult) AuctionState.FILL else AuctionState.NO_FILL
        }, executorService)
    }

    override fun stop() {
        auctionResult.cancel(false)
    }

    /**
     * Blocks the calling thread until the fill is loaded. A fill loaded before is returned again;
     * without a fill, or once it expired or was shown, the result is null.
     */
    override fun load(
        loaderMediationRequest: MediationRequest,
        actionBeforeLoad: Function1<AuctionBaseAd, Unit>
    ): NetworkResult? {
        if (state in listOf(AuctionState.INITIALIZED, AuctionState.REQUESTING, AuctionState.EXPIRED, AuctionState.CONSUMED)) {
            return null
        }
        loadResult?.get()?.let { return it }
        val future = SettableFuture.create<NetworkResult?>().also { loadResult = it }
        val fill = displayAd as? MarketplaceAuctionResult
        if (state != AuctionState.FILL || fill == null) {
            future.set(null)
            return null
        }
        try {
            actionBeforeLoad(fill)
            loadFill(loaderMediationRequest, fill, future)
        } catch (e: Throwable) {
            Logger.debug("ExchangeFallback - Failed to load the exchange fallback markup")
            future.set(null)
        }
        return future.get()
    }

    private fun loadFill(
        request: MediationRequest,
        fill: MarketplaceAuctionResult,
        future: SettableFuture<NetworkResult?>
    ) {
        state = AuctionState.LOADING
        val adapter = synchronized(adapterPool) {
            adapterPool.getNetworkAdapter(Network.FYBERMARKETPLACE.canonicalName, true)
        }
        if (adapter == null) {
            state = AuctionState.NOT_LOADED
            future.set(null)
            return
        }
        val instanceId = placement.name + "-fallback"
        val networkModel = NetworkModel(
            Network.FYBERMARKETPLACE.canonicalName,
            -1,
            placement.adType,
            NetworkType.FYBER_MARKET_PLACE,
            placement.id,
            instanceId,
            emptyList(),
            emptyMap<String, Any>(),
            0.0,
            fill.auctionData.price,
            0.0,
            0.0,
            NetworkInstanceConfig.DEFAULT,
            0
        )
        val fetchOptions = FetchOptions(
            AdRequestConfig(Network.FYBERMARKETPLACE.canonicalName, placement.adType, screenUtils).apply {
                placement = this@ExchangeFallbackRequest.placement
                networkInstanceId = instanceId
                this.requestId = request.requestId
                mediationSessionId = request.mediationSessionId
                marketplaceAuctionResponse = fill.marketplaceAuctionResponse
            },
            null
        )
        // Showing this ad makes the adapter mark this fallback as consumed.
        adapter.addInstanceAvailabilityChange(instanceId, placement.adType, this)
        adapter.fetch(fetchOptions).fetchResultFuture.addListener({ fetchResult, error ->
            if (fetchResult != null && fetchResult.isSuccess) {
                state = AuctionState.LOADED
                future.set(
                    NetworkResult.Builder(fetchResult, networkModel, adapter, request.requestId)
                        .setPricingValue(fill.auctionData.price)
                        .build()
                )
            } else {
                Logger.debug(
                    "ExchangeFallback - Exchange Fallback fill load error - " +
                        (fetchResult?.fetchFailure?.message ?: error?.message)
                )
                state = AuctionState.NOT_LOADED
                future.set(null)
            }
        }, executorService)
    }

    override fun setListener(listener: FallbackRequest) {
        stateListeners.add(listener)
    }
}
