/*
 * Runs a single fallback auction for one placement and ad unit, then loads and hands out its
 * winning marketplace result. startAuction moves the instance from INITIALIZED to REQUESTING and
 * completes the shared future, after which the state becomes FILL or NO_FILL. load then turns a
 * FILL into a NetworkResult through loadFill, and the caller blocks until that result future is
 * set. Every state change passes through StateProperty, which drops transitions the current state
 * does not allow and notifies the registered listeners. An expiry timer and onShown can move the
 * instance to EXPIRED or CONSUMED, after which load returns null.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.concurrency.takeIfReady
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.AdTypeConfigs
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.DeviceInfo
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.TrackingIdsUtils
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult
import com.fyber.fairbid.sdk.session.UserSessionTracker
import java.util.concurrent.ScheduledExecutorService
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class AdInstance(
    private val placement: Placement,
    private val adUnit: AdUnitModel,
    private val mediationConfig: MediationConfig,
    private val originalMediationRequest: MediationRequest,
    private val clockHelper: Utils.ClockHelper,
    private val analyticsReporter: WaterfallAnalyticsReporter,
    private val adapterPool: AdapterPool,
    private val executorService: ScheduledExecutorService,
    private val idUtils: IdUtils,
    private val trackingIDsUtils: TrackingIdsUtils,
    private val privacyHandler: GdprPrivacyHandler,
    private val screenUtils: ScreenUtils,
    private val userSessionTracker: UserSessionTracker,
    private val fetchResultFactory: FetchResult.Factory,
    private val expirationManager: ExpirableTracker,
    private val odtHandler: OdtAnalyticsTracker,
    private val analyticsDataHolder: AnalyticsDataHolder,
    private val user: IUser
) : ExchangeFallback, NetworkAdapter.ShowListener {

    /**
     * Notified from StateProperty.afterChange on every accepted state change, on whichever thread
     * made the assignment, including the executorService callbacks below.
     */
    private val listeners = mutableListOf<ExchangeFallback.AdStateListener>()

    private val stateProperty = StateProperty(this)
    /**
     * An assignment that StateProperty.beforeChange rejects leaves the value unchanged and
     * notifies nobody, so writing a state does not guarantee it took effect.
     */
    override var state by stateProperty

    /**
     * The auction runs on a copy of the request, while mediationRequest keeps returning the
     * original; the fallback-fill-replacer flag is set on the copy only when the original has it.
     */
    private val fallbackRequest: MediationRequest =
        MediationRequest(originalMediationRequest).also {
            if (originalMediationRequest.isFallbackFillReplacer) {
                it.setFallbackFillReplacer()
            }
        }

    /**
     * Completed by the AuctionRequest started in startAuction; price and getFill read it without
     * blocking and see null until then.
     */
    private val future: SettableFuture<ExchangeFallbackResult> = SettableFuture.create()
    /**
     * Created by the first load that finds no earlier result, then set by loadFill or directly
     * with null; later load calls block on it and reuse its value.
     */
    private var resultFuture: SettableFuture<NetworkResult>? = null

    // null while there is no auction result yet, 0.0 when the result carries no pricing data
    override val price: Double?
        get() = future.takeIfReady(null)?.let { it.extra?.price ?: 0.0 }

    override val mediationRequest: MediationRequest
        get() = originalMediationRequest

    fun addListener(listener: ExchangeFallback.AdStateListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: ExchangeFallback.AdStateListener) {
        listeners.remove(listener)
    }

    /**
     * Returns null both before the auction completes and when its result is not a
     * MarketplaceAuctionResult.
     */
    override fun getFill(): MarketplaceAuctionResult? =
        future.takeIfReady(null) as? MarketplaceAuctionResult

    override fun startAuction() {
        // Only a call made while the state is INITIALIZED runs an auction; calls in any other
        // state do nothing.
        if (state == ExchangeFallback.State.INITIALIZED) {
            val auctionLoggingAgent = DescriptiveLogger(
                "FallbackAuctionAgent",
                logTag = this,
                logFormatter = AdLogFormatter(this)
            )

            // The impression data future is completed with an empty list up front, so the fallback
            // auction gets no programmatic network info and asks for no bid data.
            val auctionRequest = AuctionRequest(
                mediationRequest = fallbackRequest,
                impressionDataFuture = SettableFuture.create<List<ProgrammaticNetworkInfo>>().apply { set(listOf()) },
                placement = placement,
                adUnit = adUnit,
                exchangeData = mediationConfig.exchangeData,
                adapterPool = adapterPool,
                executorService = executorService,
                clockHelper = clockHelper,
                idUtils = idUtils,
                waterfallAnalyticsReporter = analyticsReporter,
                isFallback = true,
                requiresBidData = false,
                logAgent = auctionLoggingAgent,
                future = future,
                analyticsDataHolder = analyticsDataHolder
            ).also {
                Logger.debug("ExchangeFallback - FallbackAuctionAgent ($it) created  for placement - ${placement.name}(id: ${placement.id})")
            }

            // Set before start, so listeners see REQUESTING before any result can arrive.
            state = ExchangeFallback.State.REQUESTING

            val adTypeConfig = AdTypeConfigs.getConfig(
                placement.adType,
                mediationConfig.sdkConfiguration
            )
            val deviceUtils = DeviceInfo.dependencies.deviceUtils()
            val currentTimeMillis = clockHelper.currentTimeMillis

            // The timeout comes from the ad unit's "auction_request_timeout" entry and is 5
            // seconds when that entry is absent; both audit timestamps use one reading of the
            // clock, and the marketplace is disabled only if the ad type config says so.
            auctionRequest.start(
                requestParameters = adUnit.requestParameters,
                timeoutInSeconds = (adUnit.info["auction_request_timeout", 5] as Number).toInt(),
                waterfallAuditResult = WaterfallAuditResult(
                    placement,
                    adUnit,
                    originalMediationRequest,
                    currentTimeMillis,
                    currentTimeMillis
                ),
                disableMarketplace = adTypeConfig["disable_marketplace", false],
                userSessionTracker = userSessionTracker,
                trackingIDsUtils = trackingIDsUtils,
                privacyHandler = privacyHandler,
                limitAdvertisingId = deviceUtils.isAdvertisingIdDisabled(),
                odtHandler = odtHandler,
                user = user
            ).listen(executorService) { result, _ ->
                if (result is MarketplaceAuctionResult) {
                    // A marketplace result gets an expiry timer whose ExpirationCallback later
                    // moves the state to EXPIRED; the state becomes FILL right after the callback
                    // is registered.
                    expirationManager.getOrCreateExpiryTimer(result.auctionData)
                        ?.addListener(ExpirationCallback(this))

                    state = ExchangeFallback.State.FILL
                } else {
                    Logger.debug("This was not a DTX response, something is 🐡")
                    // Any other result, including null, ends in NO_FILL.
                    state = ExchangeFallback.State.NO_FILL
                }
            }
        }
    }

    override fun load(
        loaderMediationRequest: MediationRequest,
        actionBeforeLoad: (ExchangeFallbackResult) -> Unit
    ): NetworkResult? {
        // load answers null at once in INITIALIZED, REQUESTING, EXPIRED and CONSUMED; in every
        // other state it may block until a load result is ready.
        if (listOf(
                ExchangeFallback.State.INITIALIZED,
                ExchangeFallback.State.REQUESTING,
                ExchangeFallback.State.EXPIRED,
                ExchangeFallback.State.CONSUMED
            ).contains(state).not()
        ) {
            // A previously loaded result is reused; otherwise a new load is started and awaited
            var result = resultFuture?.get()
            // A failed load stores null, so a later call starts over. For example, after
            // NOT_LOADED, get() yields null and a fresh future is created; because the state is
            // not FILL, that future is set to null and null is returned again.
            if (result == null) {
                resultFuture = SettableFuture.create()

                if (state == ExchangeFallback.State.FILL) {
                    Logger.debug("ExchangeFallback - There's an exchange fallback fill, let's load it...")

                    // Exceptions from actionBeforeLoad or from starting the load complete the
                    // future with null, so the get() below still returns.
                    try {
                        getFill()?.let { fill ->
                            actionBeforeLoad(fill)
                            loadFill(loaderMediationRequest, fill, resultFuture!!)
                        }
                    } catch (e: Throwable) {
                        Logger.debug("ExchangeFallback - Failed to load the exchange fallback markup")
                        resultFuture!!.set(null)
                    }
                } else {
                    resultFuture!!.set(null)
                }

                // Blocks until the loadFill callback on executorService, or one of the branches
                // above, sets the future.
                result = resultFuture!!.get()
            }

            return result
        }

        return null
    }

    override fun onShown(adType: Constants.AdType, instanceId: String) {
        Logger.debug("ExchangeFallback - Exchange was asked to show [$instanceId, $adType], let's change it's state")
        // CONSUMED is one of the states in which load returns null, so a fill that has been shown
        // is not loaded again.
        state = ExchangeFallback.State.CONSUMED
    }

    /**
     * Returns the future it was given. Once processExchangeResponse finishes, that future holds
     * the NetworkResult with the state LOADED after a successful fetch, or null with NOT_LOADED
     * otherwise.
     */
    private fun loadFill(
        request: MediationRequest,
        markup: MarketplaceAuctionResult,
        future: SettableFuture<NetworkResult>
    ) = future.also {
        state = ExchangeFallback.State.LOADING

        AuctionResponseHandler(
            placement = placement,
            adType = adUnit,
            mediationRequest = request,
            adapterPool = adapterPool,
            screenUtils = screenUtils,
            fetchResultFactory = fetchResultFactory,
            analyticsReporter = analyticsReporter,
            clockHelper = clockHelper,
            executor = executorService,
            isFallback = true,
            logAgent = DescriptiveLogger(
                "AuctionLoader Fallback",
                logTag = this,
                logFormatter = LoaderLogFormatter(this)
            )
        ).processExchangeResponse(markup, this).listen(executorService) { result, error ->

            if (result != null) {
                // A response that arrives but whose fetch failed counts as not loaded, the same as
                // an error.
                if (result.fetchResult.isSuccess) {
                    state = ExchangeFallback.State.LOADED
                    it.set(result)
                } else {
                    state = ExchangeFallback.State.NOT_LOADED
                    Logger.debug("ExchangeFallback - Exchange Fallback fill loaded successfully but no fill - ${result.fetchResult.fetchFailure?.message}")
                    it.set(null)
                }
            } else {
                Logger.debug("ExchangeFallback - Exchange Fallback fill load error - ${error?.message}")
                state = ExchangeFallback.State.NOT_LOADED
                it.set(null)
            }

        }
    }

    /**
     * Backs state, which starts at INITIALIZED.
     */
    class StateProperty(private val adInstance: AdInstance) :
        ObservableProperty<ExchangeFallback.State>(ExchangeFallback.State.INITIALIZED) {

        override fun afterChange(
            property: KProperty<*>,
            oldValue: ExchangeFallback.State,
            newValue: ExchangeFallback.State
        ) {
            Logger.debug("ExchangeFallback - state from [$oldValue] to [$newValue]")

            // The listener list is copied before iterating, so a listener may add or remove
            // listeners from inside onStateChanged without disturbing the loop.
            adInstance.listeners.toMutableList().forEach {
                it.onStateChanged(oldValue, newValue)
            }
        }

        /**
         * Returning false vetoes the assignment, so only transitions listed in the old state's
         * allowedNextStates take place.
         */
        override fun beforeChange(
            property: KProperty<*>,
            oldValue: ExchangeFallback.State,
            newValue: ExchangeFallback.State
        ): Boolean = oldValue.allowedNextStates.contains(newValue)
    }

    /**
     * Registered on the auction result's expiry timer in startAuction. Expiry moves the instance
     * to EXPIRED when the current state allows it; cancellation changes nothing.
     */
    class ExpirationCallback(private val adInstance: AdInstance) :
        ExpirableObjectWrapper.ExpirationListener {
        override fun onExpired() {
            adInstance.state = ExchangeFallback.State.EXPIRED
        }

        override fun onCancelled() {
        }
    }

}
