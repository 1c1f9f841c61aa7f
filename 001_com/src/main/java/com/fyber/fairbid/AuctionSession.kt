/*
 * Loads the winner of one auction into its adapter and completes future with the NetworkResult.
 * load takes the auction result: a Marketplace (exchange) fill is fetched through the Marketplace
 * adapter with the auction response as the fetch's marketplaceAuctionResponse, a programmatic
 * fill through the winning network's programmatic adapter with the PMN ad; any other result fails
 * the future. Each fetch is bounded by the ad unit's exchange_load_timeout (seconds, 10 by
 * default) and its outcome is reported and turned into the result by a FetchResultListener; a
 * load that finishes after the timeout is still reported as a late load error. Load stages are
 * posted on the Test Suite bus (message 19) through recordLoadStatus.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.FutureBinder
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * The fallback flag adds "-fallback" to the Marketplace network model's placement name and is
 * passed on to the Marketplace failure and late-load reports; programmatic loads do not use it.
 */
internal class AuctionSession(
    val placement: Placement,
    val adUnit: AdUnit,
    val mediationRequest: MediationRequest,
    private val adapterPool: AdapterPool,
    private val screenUtils: ScreenUtils,
    val fetchResultFactory: FetchResult.Factory,
    val analyticsProvider: AnalyticsProvider,
    val clockHelper: Utils.ClockHelper,
    private val executor: ScheduledExecutorService,
    val fallback: Boolean,
    val logger: ObjectLogger
) {
    /**
     * load returns this single future, which is completed here on a missing adapter or an
     * unloadable result, or later by FetchResultListener.
     */
    val future: SettableFuture<NetworkResult> = SettableFuture.create()

    /**
     * The cast runs on every read, because the Marketplace and programmatic reports exist only on
     * the reporter. A provider that is not a MediationEventReporter throws ClassCastException at
     * the first report.
     */
    private val analyticsReporter: AnalyticsReporter
        get() = analyticsProvider as AnalyticsReporter

    fun load(auctionResult: AuctionResult): SettableFuture<NetworkResult> {
        // Only the two ad-carrying results start a fetch. Any other AuctionResult, such as a
        // no-fill one, fails the future at once, so the caller always gets back a future that will
        // complete.
        when (auctionResult) {
            is MarketplaceAuctionResult -> loadMarketplace(auctionResult)
            is PmnAdData -> loadProgrammatic(auctionResult)
            else -> future.setException(AuctionException("The auction result carries no ad to load"))
        }
        return future
    }

    private fun loadMarketplace(auctionResult: MarketplaceAuctionResult) {
        val auctionData = auctionResult.getAuctionData()
        // The Marketplace winner's model is built here from the auction. It takes the price from
        // auctionData and the placement name from the placement, so "Home" becomes "Home-fallback"
        // in a fallback session, and its name is the key used to look up the adapter.
        val networkModel = NetworkModel(
            Network.FYBERMARKETPLACE.canonicalName,
            -1,
            placement.adType,
            NetworkType.FYBER_MARKET_PLACE,
            adUnit.id,
            placement.name + if (fallback) "-fallback" else "",
            emptyList(),
            emptyMap<String, Any>(),
            0.0,
            auctionData.price,
            0.0,
            0.0,
            NetworkInstanceConfig.DEFAULT,
            0
        )
        // Both adapter lookups hold the pool's monitor, so lookups from concurrent sessions on the
        // same pool do not interleave.
        val adapter = synchronized(adapterPool) { adapterPool.getAdapter(networkModel.name, true) }
        // The failure is reported, and the future failed, before any fetch starts, so no LOADING
        // status is posted for this load.
        if (adapter == null) {
            analyticsReporter.reportAuctionFmpResponseFailure(
                placement, adUnit, mediationRequest, auctionData, "The Marketplace adapter could not be found", fallback
            )
            future.setException(ExchangeFetchError("The Marketplace adapter could not be found"))
            return
        }
        // The auction's raw Marketplace response reaches the adapter only through the ad request,
        // set after the shared options are built.
        val fetchOptions = fetchOptions(networkModel).apply {
            adRequest.marketplaceAuctionResponse = auctionResult.marketplaceAuctionResponse
        }
        startNetworkRequest(adapter, networkModel, fetchOptions, auctionData, adapter.marketingName)
    }

    private fun loadProgrammatic(auctionResult: PmnAdData) {
        val pmnAd = auctionResult.pmnAd
        val auctionData = auctionResult.getAuctionData()
        val adapter = synchronized(adapterPool) { adapterPool.getAdapter(pmnAd.pmnId, true) }
        // A null adapter and a non-programmatic one both end here. Past this check the adapter is
        // a ProgrammaticNetworkAdapter.
        if (adapter !is ProgrammaticNetworkAdapter) {
            analyticsReporter.reportPmnResponseFailure(
                placement, adUnit, mediationRequest, auctionData, "The programmatic adapter could not be found"
            )
            logger.log("cannot find the programmatic adapter for ${pmnAd.pmnId}")
            future.setException(PmnAdapterNotFoundException(pmnAd.pmnId))
            return
        }
        // Unlike the Marketplace path, the network model comes from the auction result itself.
        val networkModel = auctionResult.networkModel
        val fetchOptions = fetchOptions(networkModel).apply { adRequest.pmnAd = pmnAd }
        startNetworkRequest(adapter, networkModel, fetchOptions, auctionData, adapter.marketingName + " bidder")
    }

    private fun fetchOptions(networkModel: NetworkModel) = FetchOptions(
        AdRequestConfig(networkModel.name, placement.adType, screenUtils).apply {
            // The qualified name is needed because, inside apply, the bare placement is the
            // request config's own property.
            placement = this@AuctionSession.placement
            networkInstanceId = networkModel.instanceId
            requestId = mediationRequest.requestId
            mediationSessionId = mediationRequest.mediationSessionId
            isTestSuiteRequest = mediationRequest.isTestSuiteRequest
            internalBannerOptions = mediationRequest.internalBannerOptions
        },
        null
    )

    private fun startNetworkRequest(
        adapter: NetworkAdapter,
        networkModel: NetworkModel,
        fetchOptions: FetchOptions,
        auctionData: BaseAdResponse,
        demandSource: String
    ) {
        logger.log("loading the auction winner on ${adapter.canonicalName} [${fetchOptions.adType}]")
        // LOADING is posted before the fetch starts. FetchResultListener then handles the outcome.
        recordLoadStatus(PmnLoadStatus(LoadEventType.LOADING, networkModel.name, fetchOptions.networkInstanceId))
        val isPmn = fetchOptions.isPmnLoad
        // The timeout is in seconds; a parameter of 5 makes boundFuture fail with a timeout error
        // 5 s after the fetch starts, unless the fetch completes first.
        val timeout = adUnit.parameters["exchange_load_timeout", 10]
        val startTime = clockHelper.currentTimeMillis
        val fetchResultFuture = adapter.fetch(fetchOptions).fetchResultFuture
        val boundFuture = FutureBinder.withTimeout(fetchResultFuture, executor, timeout.toLong(), TimeUnit.SECONDS)
        val listener =
            FetchResultListener(isPmn, timeout, this, fetchOptions, networkModel, adapter, auctionData, demandSource, startTime)
        // The main listener receives either the fetch result or the timeout error from
        // boundFuture, and it runs on the session's executor.
        boundFuture.addListener({ result, error -> listener.onComplete(result, error) }, executor)
        // After a timeout the fetch keeps running; a late failure is still reported.
        boundFuture.addListener({ _, error ->
            if (FutureBinder.isTimeoutError(error)) {
                // Only after a timeout is the raw fetch future watched. A failed or null late
                // result is reported; for example, a fetch that fails 14 s in under a 10 s timeout
                // is reported with a latency of about 14000 ms.
                fetchResultFuture.addListener({ lateResult, lateError ->
                    if (lateResult?.isSuccess != true) {
                        reportLateLoadError(isPmn, networkModel, auctionData, lateError?.message, startTime)
                    }
                }, executor)
            }
        }, executor)
    }

    private fun reportLateLoadError(
        isPmn: Boolean,
        networkModel: NetworkModel,
        auctionData: BaseAdResponse,
        errorMessage: String?,
        startTime: Long
    ) {
        // The latency counts from the start of the fetch, so it always includes the timeout wait.
        val message = errorMessage?.let { "The following error arose when fetching the network: $it" }
            ?: "The fetch was unsuccessful"
        val latency = clockHelper.currentTimeMillis - startTime
        // Which report is sent depends on fetchOptions.isPmnLoad, and only the Marketplace report
        // carries the fallback flag.
        if (isPmn) {
            analyticsReporter.reportPmnLateLoadError(
                networkModel, placement, adUnit, mediationRequest, auctionData, message, latency
            )
        } else {
            analyticsReporter.reportFmpLateLoadError(
                placement, adUnit, mediationRequest, auctionData, message, latency, fallback
            )
        }
    }

    companion object {
        /**
         * It uses no session state. When nothing listens on message 19 it returns before obtaining
         * a message; otherwise the status goes as the message's obj to the main-thread bus.
         */
        fun recordLoadStatus(status: PmnLoadStatus) {
            if (EventBus.hasReceivers(19)) {
                val eventBusMainThread = EventBus.eventBusMainThread
                val message = eventBusMainThread.obtainMessage(19)
                message.obj = status
                eventBusMainThread.sendMessage(message)
            }
        }
    }
}
