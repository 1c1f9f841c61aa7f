/*
 * Turns a won auction response into an ad load and a NetworkResult. For a marketplace win it
 * builds its own NetworkModel; for a programmatic win it uses the model carried by the response.
 * In both cases it takes the adapter from the shared pool, builds FetchOptions and hands them to
 * startNetworkRequest. That method wraps the adapter fetch in a timeout, reports analytics and
 * load status when the fetch starts and when it ends, and then completes the single per-instance
 * auctionResultFuture. If the timeout fires first, a second listener keeps watching the unwrapped
 * fetch and reports its eventual outcome as separate late events.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.ConcurrencyErrors
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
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
 * Each instance holds one result future, and both process methods return that same future. The
 * fallback flag only adds the placement-id suffix and is passed to every marketplace analytics
 * call.
 */
internal class AuctionResponseHandler(
    private val placement: Placement,
    private val adUnit: AdUnitModel,
    private val mediationRequest: MediationRequest,
    private val adapterPool: AdapterPool,
    private val screenUtils: ScreenUtils,
    private val fetchResultFactory: FetchResult.Factory,
    analyticsReporter: WaterfallAnalyticsReporter,
    private val clockHelper: Utils.ClockHelper,
    private val scheduledExecutorService: ScheduledExecutorService,
    private val fallback: Boolean,
    private val logger: DescriptiveLogger?
) {

    /**
     * The constructor argument is widened to AnalyticsReporter. Every report in this class and in
     * its companion goes through this field.
     */
    private val analyticsReporter: AnalyticsReporter = analyticsReporter

    /**
     * This future is completed either with an exception when no adapter is found, or with a
     * NetworkResult by the completion listener in startNetworkRequest. Callers get it back at once
     * and observe the result asynchronously.
     */
    private val auctionResultFuture: SettableFuture<NetworkResult> = SettableFuture.create()

    /**
     * Handles a marketplace (exchange) win. The model is built here from the placement and ad unit
     * instead of coming from the response.
     */
    fun processExchangeResponse(
        auctionResponse: MarketplaceAuctionResult,
        availabilityListener: NetworkAdapter.InstanceAvailabilityListener?
    ): SettableFuture<NetworkResult> {
        val auctionData = auctionResponse.auctionData
        val marketplaceResponse = auctionResponse.marketplaceAuctionResponse
        val price = marketplaceResponse.price
        val adType = placement.adType
        // When fallback is true, the placement id gets a "-fallback" suffix, so placement "Home"
        // becomes "Home-fallback". The bid price from the marketplace response is carried into the
        // model.
        val networkModel = NetworkModel(
            Network.FYBERMARKETPLACE.canonicalName,
            -1,
            adType,
            3,
            adUnit.id,
            placement.name + if (fallback) "-fallback" else "", // placementId
            emptyList(),
            emptyMap<String, String>(),
            0.0,
            price,
            0.0,
            0.0,
            NetworkSource.MARKETPLACE,
            0
        )
        // The lookup holds the pool's monitor, so it is serialized with any other code that locks
        // the same pool.
        val networkAdapter = synchronized(adapterPool) {
            adapterPool.getAdapter(networkModel.name, true)
        }
        // A null adapter skips the fetch entirely and fails the future instead.
        if (networkAdapter != null) {
            analyticsReporter.onAuctionFmpResponseSuccess(
                placement, adUnit, mediationRequest, auctionData, fallback
            )
            // The options carry the marketplace response itself, so the adapter loads the creative
            // that won the bid.
            val fetchOptions = FetchOptions.Builder(networkModel.name, placement.adType, screenUtils).apply {
                networkInstanceId = networkModel.instanceId
                isAuction = true
                marketplaceAuctionResponse = marketplaceResponse
                placementId = placement
                bannerOptions = mediationRequest.internalBannerOptions
            }.build()

            logger?.debug("processExchangeResponse [" + placement.adType + ']')

            // The ad unit's "exchange_load_timeout" value is read as a Number, default 10, and
            // truncated to Int. fetchWithTimeout treats it as seconds, so 10 means a ten-second
            // limit.
            val timeout = (adUnit.config.get("exchange_load_timeout", 10) as Number).toInt()
            // For the marketplace path, the demand source comes from the auction data rather than
            // from a fixed label.
            startNetworkRequest(networkAdapter, networkModel, fetchOptions, auctionData, auctionData.demandSource, timeout)

            // The availability listener is registered only on this path, and only after the fetch
            // has started.
            if (availabilityListener != null) {
                networkAdapter.addInstanceAvailabilityChange(networkModel.instanceId, adType, availabilityListener)
            }
        } else {
            analyticsReporter.onAuctionFmpResponseFailure(
                placement,
                adUnit,
                mediationRequest,
                auctionData,
                "The Marketplace adapter could not be found",
                fallback
            )

            // The returned future fails with this exception, so listeners get an error rather than
            // a NetworkResult.
            auctionResultFuture.setException(AuctionException.MarketplaceAdapterNotFound())
        }

        return auctionResultFuture
    }


    /**
     * Handles a programmatic win. The adapter is looked up by the ad's pmnId and must be a
     * ProgrammaticNetworkAdapter; a null adapter, or an adapter of any other type, takes the
     * failure branch.
     */
    fun processProgrammaticResponse(auctionResponse: PmnAdAuction): SettableFuture<NetworkResult> {
        val pmnAd = auctionResponse.pmnAd
        val auctionData = auctionResponse.auctionData
        logger?.debug("processProgrammaticResponse called for : [" + pmnAd + ']')

        val pmnId = pmnAd.pmnId
        val networkAdapter = synchronized(adapterPool) {
            adapterPool.getAdapter(pmnId, true)
        }
        if (networkAdapter is ProgrammaticNetworkAdapter) {
            // Unlike the exchange path, the model comes with the auction response.
            val networkModel = auctionResponse.networkModel
            analyticsReporter.onAuctionPmnResponseSuccess(
                networkModel, placement, adUnit,
                mediationRequest, auctionData
            )

            val fetchOptions =
                FetchOptions.Builder(networkModel.name, placement.adType, screenUtils).apply {
                    networkInstanceId = networkModel.instanceId
                    placementId = placement
                    // Setting pmnAd here is what startNetworkRequest later uses to tell a
                    // programmatic load from a marketplace load.
                    this.pmnAd = pmnAd
                    isAuction = true
                    bannerOptions = mediationRequest.internalBannerOptions
                }.build()

            logger?.debug("processExchangeAdResponseProgrammatic success for network: " + pmnId + " [" + placement.adType + ']')

            // The demand source is the adapter's marketing name plus " bidder", and the timeout
            // comes from the model rather than from the ad unit config.
            startNetworkRequest(
                networkAdapter,
                networkModel,
                fetchOptions,
                auctionData,
                networkAdapter.marketingName + " bidder",
                networkModel.getLoadTimeout()
            )

        } else {
            analyticsReporter.onAuctionPmnResponseFailure(
                placement,
                adUnit,
                mediationRequest,
                auctionData,
                "The programmatic adapter could not be found"
            )
            logger?.debug("processExchangeAdResponseProgrammatic cannot find PMN adapter for $pmnId")
            auctionResultFuture.setException(AuctionException.PmnAdapterNotFound(pmnId))
        }
        return auctionResultFuture
    }

    /**
     * Starts the adapter fetch under a timeout, reports the load request, and attaches the
     * listener that turns the outcome into the result future's value. The listener converts errors
     * into failed FetchResults, so the future is completed with a value even when the fetch times
     * out.
     */
    private fun startNetworkRequest(
        adapter: NetworkAdapter,
        networkModel: NetworkModel,
        fetchOptions: FetchOptions,
        auctionData: FallbackInfo,
        demandSource: String,
        timeout: Int
    ) {
        logger?.debug("startNetworkRequest calling adapter start: ${adapter.canonicalName}[${fetchOptions.adType}] fo = $fetchOptions")
        // LOADING is posted before the adapter is called. Each later status for the same model and
        // instance is posted by the completion listener.
        postLoadStatus(
            PmnLoadStatus(
                PmnLoadState.LOADING,
                networkModel.name,
                fetchOptions.networkInstanceId
            )
        )
        // The start time is taken before adapter.fetch runs, so every elapsed value below includes
        // the time spent inside that call.
        val currentTimeMillis = clockHelper.currentTimeMillis
        val isProgrammatic = fetchOptions.pmnAd != null
        // The adapter's fetch is wrapped here. The listener below is attached to the wrapped
        // future, so it fires at the deadline if the adapter has not answered by then.
        val fetchResultFuture = fetchWithTimeout(adapter.fetch(fetchOptions), timeout, isProgrammatic, networkModel, auctionData, currentTimeMillis)
        // The load-request event is sent after the fetch has started, so a very fast fetch may
        // finish before this event is reported.
        if (isProgrammatic) {
            analyticsReporter.onPmnLoadRequest(
                networkModel,
                placement,
                adUnit,
                mediationRequest,
                auctionData
            )
        } else {
            analyticsReporter.onFmpLoadRequest(placement, adUnit, mediationRequest, auctionData, fallback)
        }
        // The listener runs on scheduledExecutorService, not on the thread that completes the
        // fetch.
        fetchResultFuture.addListener(object : SettableFuture.Listener<FetchResult> {
            override fun onComplete(fetchResult: FetchResult?, error: Throwable?) {
                var result = fetchResult
                val fetchFailure = result?.fetchFailure
                // A cancelled fetch is dropped here: no analytics, no load status, and this
                // listener leaves auctionResultFuture unset.
                if (result != null && fetchFailure != null && fetchFailure.errorType == RequestFailure.CANCELED) {
                    return
                }
                // For example, a start of 1,000 ms and a completion at 3,500 ms give an elapsed
                // time of 2,500 ms.
                val elapsed = clockHelper.currentTimeMillis - currentTimeMillis
                if (isProgrammatic) {
                    // If both result and error are null, no analytics are sent, but the future
                    // still gets the factory's unknown result further down.
                    if (result != null) {
                        if (result.isSuccess) {
                            analyticsReporter.onPmnLoadSuccess(
                                networkModel,
                                placement,
                                adUnit,
                                mediationRequest,
                                auctionData,
                                elapsed
                            )
                        } else {
                            analyticsReporter.onPmnLoadError(
                                networkModel,
                                placement,
                                adUnit,
                                mediationRequest,
                                auctionData,
                                "The fetch was unsuccessful",
                                elapsed
                            )
                        }
                    } else if (error != null) {
                        // Timeouts are reported apart from other errors, and their report also
                        // carries the configured timeout in seconds.
                        if (ConcurrencyErrors.isTimeout(error)) {
                            analyticsReporter.onPmnLoadTimeout(
                                networkModel,
                                placement,
                                adUnit,
                                mediationRequest,
                                auctionData,
                                elapsed,
                                timeout
                            )
                        } else {
                            analyticsReporter.onPmnLoadError(
                                networkModel,
                                placement,
                                adUnit,
                                mediationRequest,
                                auctionData,
                                "The following error arose when fetching the network: " + error.message,
                                elapsed
                            )
                        }
                    }
                } else {
                    // This is the marketplace branch. It mirrors the programmatic one, but uses
                    // the Fmp events and passes the fallback flag.
                    if (result != null) {
                        if (result.isSuccess) {
                            analyticsReporter.onFmpLoadSuccess(
                                placement,
                                adUnit,
                                mediationRequest,
                                auctionData,
                                elapsed,
                                fallback
                            )
                        } else {
                            analyticsReporter.onFmpLoadError(
                                placement,
                                adUnit,
                                mediationRequest,
                                auctionData,
                                "The fetch was unsuccessful",
                                elapsed,
                                fallback
                            )
                        }
                    } else if (error != null) {
                        if (ConcurrencyErrors.isTimeout(error)) {
                            analyticsReporter.onFmpLoadTimeout(
                                placement,
                                adUnit,
                                mediationRequest,
                                auctionData,
                                elapsed,
                                timeout,
                                fallback
                            )
                        } else {
                            analyticsReporter.onFmpLoadError(
                                placement,
                                adUnit,
                                mediationRequest,
                                auctionData,
                                "The following error arose when fetching the network: " + error.message,
                                elapsed,
                                fallback
                            )
                        }
                    }
                }

                // The load status follows the fetch result's own success flag. Errors get their
                // statuses in the next block.
                if (result != null) {
                    if (result.isSuccess) {
                        postLoadStatus(
                            PmnLoadStatus(
                                PmnLoadState.LOAD_SUCCESS,
                                networkModel.name,
                                fetchOptions.networkInstanceId
                            )
                        )
                        logger?.debug("Fetch succeeded for network: " + networkModel.name)
                    } else {
                       postLoadStatus(
                            PmnLoadStatus(
                                PmnLoadState.LOAD_FAILURE,
                                networkModel.name,
                                fetchOptions.networkInstanceId
                            )
                        )
                        logger?.debug("Fetch failed for network: " + networkModel.name)
                    }
                }

                // A timeout becomes a TIMEOUT failure result. Any other error becomes SKIPPED,
                // with the message of the error's cause, which may be null.
                if (error != null) {
                    logger?.debugFormatted("There was an error while fetching \"%s\" with fo=%s. Error - %s", networkModel.name, fetchOptions, error.message)
                    if (ConcurrencyErrors.isTimeout(error)) {
                        postLoadStatus(
                            PmnLoadStatus(
                                PmnLoadState.LOAD_TIMEOUT,
                                networkModel.name,
                                fetchOptions.networkInstanceId
                            )
                        )
                        val failure = FetchFailure(
                            RequestFailure.TIMEOUT, "Request timed out"
                        )
                        result = fetchResultFactory.getFailedFetchResult(failure)
                    } else {
                        postLoadStatus(
                            PmnLoadStatus(
                                PmnLoadState.UNKNOWN_ERROR,
                                networkModel.name,
                                fetchOptions.networkInstanceId
                            )
                        )
                        val failure = FetchFailure(
                            RequestFailure.SKIPPED, error.cause?.message
                        )
                        result = fetchResultFactory.getFailedFetchResult(failure)
                    }
                }

                // The unknown result covers the case where neither a result nor an error arrived.
                val fetch = result ?: fetchResultFactory.unknown
                val requestId = mediationRequest.requestId
                // The future is completed with the fetch outcome, and the auction data supplies
                // the pricing, advertiser domain, creative id and campaign id.
                auctionResultFuture.set(
                    NetworkResult.Builder(
                        fetch,
                        networkModel,
                        adapter,
                        requestId
                    ).setPricingValue(auctionData.getPricingValue())
                        .setDemandSource(demandSource)
                        .setAdvertiserDomain(auctionData.getAdvertiserDomain())
                        .setCreativeId(auctionData.getCreativeId())
                        .setCampaignId(auctionData.getCampaignId())
                        .build()
                )

                // The log text reports the final outcome, including a failure that was built here
                // from a timeout or another error.
                val text = if (fetch.isSuccess) {
                    "success"
                } else {
                    "failed: " + fetch.fetchFailure?.message
                }
                logger?.debugFormatted("setAuctionResult finished: %s  - ct: [%s] %s", adapter.canonicalName, fetchOptions.adType, text)
            }
        }, scheduledExecutorService)
    }

    /**
     * Returns the timeout-wrapped future. It also attaches a listener that, only on timeout, keeps
     * watching the original fetch so its late outcome can still be reported.
     */
    private fun fetchWithTimeout(
        instanceFetch: InstanceFetch,
        timeout: Int,
        isProgrammatic: Boolean,
        networkModel: NetworkModel,
        auctionData: FallbackInfo,
        startTime: Long
    ): SettableFuture<FetchResult> {
        // The timeout value is applied in seconds. The adapter's own future stays in instanceFetch
        // and is not replaced.
        val fetchResultFuture = ConcurrencyErrors.withTimeout(
            instanceFetch.fetchResultFuture, scheduledExecutorService,
            timeout.toLong(), TimeUnit.SECONDS
        )
        // This listener and the one in startNetworkRequest both run on the executor when the
        // wrapped future completes. Their relative order is not set here.
        fetchResultFuture.addListener(object : SettableFuture.Listener<FetchResult> {
            override fun onComplete(result: FetchResult?, error: Throwable?) {
                onInstanceFetchResult(instanceFetch, this@AuctionResponseHandler, startTime, isProgrammatic, networkModel, auctionData, result, error)
            }
        }, scheduledExecutorService)
        return fetchResultFuture
    }


    /**
     * These helpers are static and take the handler explicitly. They read its private fields for
     * late reporting after a timeout.
     */
    companion object {
        /**
         * Reports the outcome of a fetch that finished after its timeout. Only the Late analytics
         * events are sent: there is no timeout branch, no load status, and no write to
         * auctionResultFuture, which the main listener has already set.
         */
        private fun onFetchResult(
            handler: AuctionResponseHandler,
            startTime: Long,
            isProgrammatic: Boolean,
            networkModel: NetworkModel,
            auctionData: FallbackInfo,
            result: FetchResult?,
            error: Throwable?
        ) {
            val fetchFailure = result?.fetchFailure
            // A cancelled late result is ignored here, as it is in the main listener.
            if (result != null && fetchFailure != null && fetchFailure.errorType == RequestFailure.CANCELED) {
                return
            }
            // The elapsed time is measured from the original start, so it exceeds the timeout.
            // With a ten-second timeout, a late success at 12,300 ms reports 12300.
            val elapsed = handler.clockHelper.currentTimeMillis - startTime
            if (isProgrammatic) {
                val placement = handler.placement
                val adUnit = handler.adUnit
                val mediationRequest = handler.mediationRequest
                if (result != null) {
                    if (result.isSuccess) {
                        handler.analyticsReporter.onPmnLateLoadSuccess(
                            networkModel,
                            placement,
                            adUnit,
                            mediationRequest,
                            auctionData,
                            elapsed
                        )
                    } else {
                        handler.analyticsReporter.onPmnLateLoadError(
                            networkModel,
                            placement,
                            adUnit,
                            mediationRequest,
                            auctionData,
                            "The fetch was unsuccessful",
                            elapsed
                        )
                    }
                } else if (error != null) {
                    handler.analyticsReporter.onPmnLateLoadError(
                        networkModel,
                        placement,
                        adUnit,
                        mediationRequest,
                        auctionData,
                        "The following error arose when fetching the network: " + error.message,
                        elapsed
                    )
                }
            } else {
                // In the marketplace branch, the late events carry the handler's fallback flag, as
                // the on-time events do.
                val placement = handler.placement
                val adUnit = handler.adUnit
                val mediationRequest = handler.mediationRequest
                if (result != null) {
                    if (result.isSuccess) {
                        handler.analyticsReporter.onFmpLateLoadSuccess(
                            placement,
                            adUnit,
                            mediationRequest,
                            auctionData,
                            elapsed,
                            handler.fallback
                        )
                    } else {
                        handler.analyticsReporter.onFmpLateLoadError(
                            placement,
                            adUnit,
                            mediationRequest,
                            auctionData,
                            "The fetch was unsuccessful",
                            elapsed,
                            handler.fallback
                        )
                    }
                } else if (error != null) {
                    handler.analyticsReporter.onFmpLateLoadError(
                        placement,
                        adUnit,
                        mediationRequest,
                        auctionData,
                        "The following error arose when fetching the network: " + error.message,
                        elapsed,
                        handler.fallback
                    )
                }
            }
        }


        // After a timeout, keeps listening to the original fetch to report its late outcome.
        private fun onInstanceFetchResult(
            instanceFetch: InstanceFetch,
            handler: AuctionResponseHandler,
            startTime: Long,
            isProgrammatic: Boolean,
            networkModel: NetworkModel,
            auctionData: FallbackInfo,
            result: FetchResult?,
            error: Throwable?
        ) {
            // Outcomes that are not timeouts need nothing here, because the listener in
            // startNetworkRequest has already handled them.
            if (ConcurrencyErrors.isTimeout(error)) {
                // The listener is attached to the unwrapped adapter future, not to the timeout
                // wrapper that has already failed.
                instanceFetch.fetchResultFuture.addListener(object : SettableFuture.Listener<FetchResult> {
                    override fun onComplete(lateResult: FetchResult?, lateError: Throwable?) {
                        onFetchResult(handler, startTime, isProgrammatic, networkModel, auctionData, lateResult, lateError)
                    }
                }, handler.scheduledExecutorService)
            }
        }

        /**
         * Publishes a load status to the event bus. It builds a message only when receivers exist
         * for id 19 and puts the status in the message's obj.
         */
        private fun postLoadStatus(obj: PmnLoadStatus) {
            // With no receivers, no message is obtained or sent, so the call costs only this
            // check.
            if (EventBus.hasReceivers(19)) {
                val eventBusMainThread = EventBus.eventBusMainThread
                val obtainMessage = eventBusMainThread.obtainMessage(19)
                obtainMessage.obj = obj
                eventBusMainThread.sendMessage(obtainMessage)
            }
        }
    }
}
