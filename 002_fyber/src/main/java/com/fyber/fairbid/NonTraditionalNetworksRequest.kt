/*
 * Starts ad fetches for a placement's non-traditional network instances and turns each outcome
 * into analytics reports and test-suite status events. fetchAll walks the network list in order.
 * For each entry it either posts a capped status, stores an InstanceFetch that has already failed
 * (unsupported ad type or unstarted adapter), or starts a real adapter fetch. Real fetches get a
 * listener that runs onFetchResult on executorService, so reporting for them happens later and off
 * the calling thread.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.toErrorMessage
import com.fyber.fairbid.common.concurrency.getOrDefault
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean

class NonTraditionalNetworksRequest(
    private val mediationRequest: MediationRequest,
    private val placement: Placement,
    private val nonTraditionalNetworks: List<NetworkModel>,
    private val adapterPool: AdapterPool,
    private val impressionsStore: ImpressionsStore,
    private val screenUtils: ScreenUtils,
    private val fetchResultFactory: FetchResult.Factory,
    private val analyticsReporter: WaterfallAnalyticsReporter,
    private val clockHelper: Utils.ClockHelper,
    private val executorService: ScheduledExecutorService
) {
    /**
     * Holds the InstanceFetch made for each network, including the pre-failed ones for unsupported
     * ad types and unstarted adapters; capped networks get no entry.
     */
    private val pendingFetches = mutableMapOf<NetworkModel, InstanceFetch>()
    /**
     * Once true, onFetchResult drops any result that arrives, so no analytics or status is sent
     * for it.
     */
    private val cancelled = AtomicBoolean(false)

    fun fetchAll() {
        nonTraditionalNetworks.forEach { network ->
            val networkName = network.name
            Logger.debug(
                "NonTraditionalNetworksRequest - checking entry: $networkName [${network.instanceId}]"
            )
            // The pool is read while holding its own lock.
            val adapter = synchronized(adapterPool) {
                adapterPool.getNetworkAdapter(networkName, true)
            }
            // Fetch only while the adapter is still starting or once it has started successfully
            if (adapter != null && (!adapter.adapterStarted.isDone() || adapter.adapterStarted.getOrDefault(false))) {
                // A capped network only gets a CAPPED status: no fetch, no analytics call and no
                // pendingFetches entry.
                if (network.isCapped(impressionsStore)) {
                    postInstanceStatus(network, AdStatus.FetchStatus.CAPPED, null)
                    Logger.debug("NonTraditionalNetworksRequest - $networkName - Ad fetch not allowed for network")
                    return@forEach
                }

                val placement = placement
                // The options carry the request and session ids from mediationRequest and the
                // placement; banner options are attached only when the placement is a banner.
                val fetchOptions = FetchOptions.Builder(
                    networkName,
                    placement.adType,
                    screenUtils
                ).apply {
                    networkInstanceId = network.instanceId
                    adRequestId = mediationRequest.requestId
                    mediationSessionId = mediationRequest.mediationSessionId
                    this.placement = placement

                    if (placement.adType == Constants.AdType.BANNER) {
                        internalBannerOptions = mediationRequest.internalBannerOptions
                    }
                }.build()

                // An unsupported fetch is stored with its future already set to an
                // UNSUPPORTED_AD_TYPE failure; no listener is attached, so onFetchResult never
                // runs for it.
                if (!adapter.isFetchSupported(fetchOptions)) {
                    val adTypeString = FetchOptionsUtils.getAdTypeName(fetchOptions)
                    val errorDescription = "The ${adapter.marketingName} adapter does not support $adTypeString yet."
                    Logger.debug("NonTraditionalNetworksRequest - $networkName does not support $adTypeString yet.")
                    val instanceFetch = InstanceFetch(clockHelper.getCurrentTimeMillis()).apply {
                        fetchResultFuture.set(
                            fetchResultFactory.getFailedFetchResult(
                                FetchFailure(
                                    RequestFailure.UNSUPPORTED_AD_TYPE,
                                    errorDescription
                                )
                            )
                        )
                    }
                    pendingFetches[network] = instanceFetch
                    // When the adapter lists this ad type among all its capabilities, the reason
                    // reported is the banner size; otherwise it is the ad type itself.
                    analyticsReporter.onTpnFetchUnsupportedAdType(
                        mediationRequest,
                        network,
                        if (adapter.allAdTypeCapabilities.contains(fetchOptions.adType)) {
                            "Unsupported banner size"
                        } else {
                            "Unsupported ad type"
                        }
                    )
                    postInstanceStatus(network, AdStatus.FetchStatus.UNSUPPORTED_AD_TYPE, null)
                    return@forEach
                }

                val instanceFetch = adapter.fetch(fetchOptions)
                analyticsReporter.onTpnFetchAttempt(network, mediationRequest)

                // The listener runs on executorService rather than the calling thread and receives
                // either a result or an error.
                instanceFetch.fetchResultFuture.addListener(
                    { result, error ->
                        onFetchResult(instanceFetch, network, result, error)
                    },
                    executorService
                )

                // REQUESTING marks the fetch as in flight; a later status comes from
                // onFetchResult.
                postInstanceStatus(network, AdStatus.FetchStatus.REQUESTING, null)
                pendingFetches[network] = instanceFetch
            } else {
                // Reached when the pool returned no adapter or the adapter's start finished
                // without success; the fetch is stored already resolved to the adapter-not-started
                // result.
                val instanceFetch = InstanceFetch(clockHelper.getCurrentTimeMillis()).apply {
                    fetchResultFuture.set(fetchResultFactory.adapterNotStarted)
                }
                pendingFetches[network] = instanceFetch

                // The start failure reason is looked up by network name in the pool's start
                // failure map.
                val startFailureReason =
                    MapUtils.getValue(adapterPool.startFailureMap, networkName) as StartFailureReason

                analyticsReporter.onTpnFetchAdapterNotStarted(mediationRequest, network, startFailureReason)
                postInstanceStatus(network, AdStatus.FetchStatus.ADAPTER_ERROR, null)
                Logger.debug(
                    "NonTraditionalNetworksRequest - $networkName - Rejected, adapter failed to start"
                )
                return@forEach
            }
        }
    }

    /**
     * Reports the outcome of one real adapter fetch. Only a non-null fetchResult is handled; the
     * error argument is not read, so an outcome that arrives only as an error sends no report and
     * no status.
     */
    private fun onFetchResult(
        instanceFetch: InstanceFetch,
        network: NetworkModel,
        fetchResult: FetchResult?,
        error: Throwable?
    ) {
        if (cancelled.get()) {
            return
        }

        val now = clockHelper.getCurrentTimeMillis()
        // elapsedTime counts from the fetch's timeoutMillis and timeToPostBid counts from the
        // result's own time. For example, now 5000, timeoutMillis 3800 and result.time 4600 give
        // 1200 and 400.
        val elapsedTime = now - instanceFetch.timeoutMillis
        fetchResult?.also { result ->
            val timeToPostBid = now - result.time
            if (result.isSuccess) {
                analyticsReporter.onTpnFetchFill(
                    mediationRequest,
                    network,
                    elapsedTime,
                    instanceFetch.forceRefresh,
                    timeToPostBid
                )
            } else {
                // A failed result without a fetchFailure sends no analytics here but can still
                // post a mapped status below.
                result.fetchFailure?.let {
                    when (it.errorType) {
                        // Reported the same way as an unstarted adapter in fetchAll.
                        RequestFailure.ADAPTER_NOT_STARTED -> {
                            val startFailureReason =
                                MapUtils.getValue(adapterPool.startFailureMap, network.name) as StartFailureReason
                            analyticsReporter.onTpnFetchAdapterNotStarted(
                                mediationRequest,
                                network,
                                startFailureReason
                            )
                        }
                        RequestFailure.SKIPPED_NO_ACTIVITY,
                        RequestFailure.SKIPPED_TMN_CONSTRAINTS -> {
                            // The message comes from toErrorMessage; a null message is sent as an
                            // empty string.
                            analyticsReporter.onTpnFetchSkipped(
                                mediationRequest,
                                network,
                                toErrorMessage(it.errorType) ?: ""
                            )
                        }
                        RequestFailure.CANCELED -> {
                        } // no-op
                        else -> {
                            // Every other failure type is reported as a no-fill, with the same
                            // timing values a fill would carry.
                            analyticsReporter.onTpnFetchNoFill(
                                mediationRequest,
                                network,
                                elapsedTime,
                                instanceFetch.forceRefresh,
                                timeToPostBid,
                                it.message.takeIf { _ -> it.errorType != RequestFailure.NO_FILL } // no message is reported for no-fill failures
                            )
                        }
                    }
                }
            }
            // Runs for both success and failure; when the mapper returns null, no status event is
            // posted.
            FetchResultMapper.toResultStatus(result)?.also { fetchResultStatus ->
                postInstanceStatus(network, fetchResultStatus, null)
            }
        }
    }

    private fun postInstanceStatus(
            model: NetworkModel,
            status: AdStatus.FetchStatus,
            bidData: Double?
    ) {
        // 36: test suite event for non-traditional instance status
        if (EventBus.hasReceivers(36)) {
            // The event is built only while a receiver is registered. It is sent through the
            // main-thread event bus handler, and every call in this class passes null for bidData.
            val instanceStatusEvent = InstanceStatusEvent(
                status,
                bidData,
                model.name,
                model.instanceId
            )
            EventBus.eventBusMainThread.obtainMessage(
                    36,
                    instanceStatusEvent
            ).also {
                EventBus.eventBusMainThread.sendMessage(it)
            }
        }
    }

    /**
     * Payload of each status message: the fetch status, an optional bid value, and the network's
     * name and instance id.
     */
    class InstanceStatusEvent(
        val fetchStatusDuringWaterfall: AdStatus.FetchStatus,
        val bidData: Double?,
        val networkName: String,
        val networkInstanceId: String
    )
}
