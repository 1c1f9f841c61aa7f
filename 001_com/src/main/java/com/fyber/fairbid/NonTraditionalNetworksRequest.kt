/*
 * Starts ad fetches for a placement's list of non-traditional networks and tracks each one as a
 * FetchRequest keyed by its NetworkModel. fetchNonTraditionalNetworks walks the list in order and
 * asks the adapter pool for each network's adapter. It either starts a real fetch, whose
 * completion is handled later on executorService by handleFetchResult, or records an
 * already-completed failed request. Each outcome is reported to analyticsReporter, and a status
 * event goes to the event bus through postNetworkEvent. The shared isCancelled flag lets a caller
 * silence result handling for fetches that finish after cancellation.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.toErrorMessage
import com.fyber.fairbid.common.concurrency.FutureUtils
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.abstr.FetchCacheKeyPlacementIdProvider
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean

internal class NonTraditionalNetworksRequest(
    private val mediationRequest: MediationRequest,
    private val placement: Placement,
    private val nonTraditionalNetworks: List<NetworkModel>,
    private val adapterPool: AdapterPool,
    private val impressionsStore: ImpressionsStore,
    private val screenUtils: ScreenUtils,
    private val fetchResultFactory: FetchResult.Factory,
    private val analyticsReporter: MediationEventReporter,
    private val clockHelper: Utils.ClockHelper,
    private val executorService: ScheduledExecutorService,
    private val placementIdProvider: FetchCacheKeyPlacementIdProvider,
) {

    /**
     * Checked only in handleFetchResult, so setting it stops late results from being reported or
     * posted but does not stop fetches already started.
     */
    val isCancelled = AtomicBoolean(false)
    /**
     * Insertion order follows the order of nonTraditionalNetworks. Entries hold either live
     * fetches or requests whose future was completed with a failure up front.
     */
    val pendingFetches = LinkedHashMap<NetworkModel, FetchRequest>()
    private val requestedNetworks = ArrayList<NetworkModel>()

    /**
     * A rejected entry (adapter not started, capped or unsupported) is skipped, and the loop goes
     * on to the next network.
     */
    fun fetchNonTraditionalNetworks() {
        for (networkModel in nonTraditionalNetworks) {
            val networkName = networkModel.name

            Logger.debug("NonTraditionalNetworksRequest - checking entry: $networkName [${networkModel.instanceId}]")
            // Locked on the pool so lookups from concurrent requests do not interleave.
            val networkAdapter: NetworkAdapter? = synchronized(adapterPool) {
                adapterPool.getAdapter(networkName, true)
            }

            // An adapter whose start is still in progress passes this check. Only a missing
            // adapter, or a start future that has completed and yields false through getOrDefault,
            // is rejected here.
            if (networkAdapter == null || (networkAdapter.adapterStarted.isDone && !FutureUtils.getOrDefault(
                    networkAdapter.adapterStarted,
                    false
                ))
            ) {
                // The failed request is completed immediately and gets no listener, so
                // handleFetchResult never runs for it. Its reporting happens right here instead.
                val failedFetchRequest = FetchRequest(clockHelper.currentTimeMillis)
                val failedFetchResult = fetchResultFactory.adapterNotStarted
                failedFetchRequest.fetchResultFuture.set(failedFetchResult)
                pendingFetches[networkModel] = failedFetchRequest

                analyticsReporter.reportTpnFetchAdapterNotStarted(
                    mediationRequest,
                    networkModel,
                    MapValueUtils.getValueOrUnknown(adapterPool.startFailureReasons, networkName)
                )
                postNetworkEvent(networkModel, FetchStatus.ADAPTER_ERROR)
                Logger.debug("NonTraditionalNetworksRequest - $networkName - Rejected, adapter failed to start")
                continue
            } else {
                // A capped network is not added to pendingFetches at all, unlike the other
                // rejection paths.
                if (networkModel.isCapped(impressionsStore)) {
                    postNetworkEvent(networkModel, FetchStatus.CAPPED)
                    Logger.debug("NonTraditionalNetworksRequest - $networkName - Ad fetch not allowed for network")
                    continue
                }
                val adTypeCapabilities = placement.adType
                val adRequestConfig = AdRequestConfig(
                    networkName,
                    adTypeCapabilities,
                    screenUtils
                ).apply {
                    networkInstanceId = networkModel.instanceId
                    requestId = mediationRequest.requestId
                    mediationSessionId = mediationRequest.mediationSessionId
                    placement = this@NonTraditionalNetworksRequest.placement
                    // Banner options are copied only for banner placements.
                    if (this@NonTraditionalNetworksRequest.placement.adType == Constants.AdType.BANNER) {
                        internalBannerOptions = mediationRequest.internalBannerOptions
                    }
                }
                val fetchOptions = FetchOptions(adRequestConfig, null)

                if (networkAdapter.isFetchSupported(fetchOptions)) {
                    val fetchRequest = networkAdapter.fetch(fetchOptions)
                    analyticsReporter.reportTpnFetchAttempt(networkModel, mediationRequest)
                    // Registering the listener after fetch() returns still works if the future has
                    // already completed, because the listener then runs for the existing result on
                    // executorService.
                    fetchRequest.fetchResultFuture.addListener({ result, _ ->
                        handleFetchResult(fetchRequest, networkModel, result)
                    }, executorService)

                    postNetworkEvent(networkModel, FetchStatus.REQUESTING)
                    pendingFetches[networkModel] = fetchRequest
                } else {
                    val fetchOptionDescription =
                        fetchOptions.getAdTypeName()
                    val message = "The ${networkAdapter.marketingName} adapter does not support $fetchOptionDescription yet."
                    Logger.debug("NonTraditionalNetworksRequest - $networkName does not support $fetchOptionDescription yet.")

                    val failedFetchRequest = FetchRequest(clockHelper.currentTimeMillis)

                    val fetchFailure =
                        FetchFailure(RequestFailure.UNSUPPORTED_AD_TYPE, message)
                    val failedFetchResult = fetchResultFactory.getFailedFetchResult(fetchFailure)
                    failedFetchRequest.fetchResultFuture.set(failedFetchResult)
                    pendingFetches[networkModel] = failedFetchRequest

                    // If the adapter supports this ad type in general, the rejection must come
                    // from the requested banner size, so the reason names that instead.
                    val reason = if (networkAdapter.allAdTypeCapabilities.contains(fetchOptions.adType)) {
                        "Unsupported banner size"
                    } else {
                        "Unsupported ad type"
                    }
                    analyticsReporter.reportTpnFetchUnsupportedAdType(
                        mediationRequest,
                        networkModel,
                        reason
                    )
                    postNetworkEvent(networkModel, FetchStatus.UNSUPPORTED_AD_TYPE)
                    continue
                }
            }
        }
    }

    /**
     * Runs on executorService for each live fetch. A null result, or a call after cancellation,
     * does nothing. Failures typed CANCELED skip analytics but still reach the event mapping
     * below.
     */
    private fun handleFetchResult(fetchRequest: FetchRequest, networkModel: NetworkModel, result: FetchResult?) {
        if (isCancelled.get()) {
            return
        }

        val now = clockHelper.currentTimeMillis
        // Elapsed time is measured from fetchRequest.timeout, while latency is measured from the
        // result's own time field. For example, now=1500, timeout=1000 and result.time=1400 give
        // elapsed 500 and latency 100.
        val elapsed = now - fetchRequest.timeout
        result?.apply {
            val latency = now - result.time
            if (isSuccess) {
                analyticsReporter.reportTpnFetchFill(
                    mediationRequest,
                    networkModel,
                    elapsed,
                    fetchRequest.forced,
                    latency
                )
            } else {
                fetchFailure?.run {
                    if (errorType != RequestFailure.CANCELED) {
                        when (errorType) {
                            RequestFailure.ADAPTER_NOT_STARTED -> {
                                analyticsReporter.reportTpnFetchAdapterNotStarted(
                                    mediationRequest,
                                    networkModel,
                                    MapValueUtils.getValueOrUnknown(
                                        adapterPool.startFailureReasons,
                                        networkModel.name
                                    )
                                )
                            }
                            RequestFailure.CAPPED, RequestFailure.EXISTING_AD -> {
                                analyticsReporter.reportTpnFetchSkipped(
                                    mediationRequest,
                                    networkModel,
                                    errorType.toErrorMessage() ?: ""
                                )
                            }
                            else -> {
                                val failureMessage =
                                    if (errorType == RequestFailure.NO_FILL) null else message
                                analyticsReporter.reportTpnFetchNoFill(
                                    mediationRequest,
                                    networkModel,
                                    elapsed,
                                    fetchRequest.forced,
                                    latency,
                                    failureMessage
                                )
                            }
                        }
                    }
                }
            }
            // Not every result maps to a status, so an event is posted only when the mapper
            // returns one.
            result.toResultStatus()
                .takeIf { it != null }
                ?.let { postNetworkEvent(networkModel, it) }
        }
    }

    fun postNetworkEvent(
        networkModel: NetworkModel,
        fetchStatus: FetchStatus,
        price: Double? = null
    ) {
        // The waterfall result and the message are built only when something listens for this
        // message code. The message is delivered on the main-thread handler, not on the caller's
        // thread.
        if (EventBus.hasReceivers(36)) {
            val networkResult =
                WaterfallNetworkResult(
                    fetchStatus,
                    networkModel.name,
                    networkModel.instanceId,
                    price
                )
            val handler = EventBus.eventBusMainThread
            val msg = handler.obtainMessage(36)
            msg.obj = networkResult
            handler.sendMessage(msg)
        }
    }
}
