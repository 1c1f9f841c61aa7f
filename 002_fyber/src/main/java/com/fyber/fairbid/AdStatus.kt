/*
 * Runs a one-placement ad waterfall: it wraps each network in a WaterfallMediationRequest, fetches
 * entries and records each outcome, then completes auditFuture with one NetworkResult per entry.
 * Every entry's FetchResult change goes to handleFetchResult. A fill cancels the other entries,
 * while a failure may move networkIterator to the next entry. The audit ends on a fill, when no
 * entry is left to fetch, or when the timer from scheduleAuditTimeout fires. auditStarted is the
 * shared stop flag: once it is set, later changes no longer drive the waterfall, and late fetch
 * results are only stored. Status and finish events go to EventBus only when that bus has
 * receivers.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.toErrorMessage
import com.fyber.fairbid.common.concurrency.ConcurrencyErrors
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds the state of one waterfall run for a placement. Nothing in this class starts the first
 * request, so callers must take entries from networkIterator and pass them to requestNetwork, and
 * must call scheduleAuditTimeout.
 */
class AdStatus(
    val placement: Placement,
    networks: List<NetworkModel>,
    val adapterPool: AdapterPool,
    val auditTimeoutMs: Int,
    val scheduledExecutorService: ScheduledExecutorService,
    val impressionsStore: ImpressionsStore,
    val clockHelper: Utils.ClockHelper,
    analyticsReporter: AnalyticsReporterImpl,
    val fetchResultFactory: FetchResult.Factory,
    val screenUtils: ScreenUtils,
    val mediationRequest: MediationRequest,
) {
    val analyticsReporter: AnalyticsReporter = analyticsReporter
    /**
     * Completed exactly once, by finishAudit; later calls see isDone and build nothing.
     */
    val auditFuture: SettableFuture<AuditResult> = SettableFuture.create()
    /**
     * Despite the name, this is true once the audit is closing or finished. It is set by the first
     * fill, by the timeout, or by finishAudit, and it is checked before any result can advance the
     * waterfall.
     */
    val auditStarted = AtomicBoolean(false)

    /**
     * Builds one entry per network in the given order, sharing one NOT_YET_REQUESTED failure as
     * the starting result. Because that start value is a failure, the first real result of an
     * entry always has a non-null previous failure in handleFetchResult.
     */
    val waterfallMediationRequests = run {
        // Creating the dummy fetch result that we will use as the initial result for each
        // network request
        val notFetched = fetchResultFactory.getFailedFetchResult(
            FetchFailure(
                RequestFailure.NOT_YET_REQUESTED,
                "Not yet requested"
            )
        )

        networks.map {
            // The adapter can be null here; requestNetwork treats a null adapter as a start
            // failure.
            val adapter = adapterPool.getAdapter(it.name)
            val waterfallMediationRequest = WaterfallMediationRequest(
                adapter,
                it,
                notFetched,
                fetchResultFactory
            )

            // Every result change on this entry goes through handleFetchResult, which is how fills
            // and failures drive the rest of the waterfall.
            waterfallMediationRequest.setFetchResultListener { from, to ->
                handleFetchResult(this, waterfallMediationRequest, from, to)
            }
            waterfallMediationRequest
        }.toList()
    }

    /**
     * Declared after waterfallMediationRequests because Kotlin runs initializers in order; moving
     * it above would read an uninitialized list. Callers and handleFetchResult share this single
     * cursor to walk the waterfall.
     */
    val networkIterator = waterfallMediationRequests.iterator()
    /**
     * Computed once at construction, so it does not change when entries later fill or fail.
     */
    val hasAvailableNetworks = waterfallMediationRequests.any { it.isAvailable() }

    /**
     * Lists each entry on its own line after a header. With no entries it prints the header and
     * then a tab with "+-- None".
     */
    override fun toString(): String {
        return buildString {
            appendLine("\nWaterfall Mediation Networks:")
            if (waterfallMediationRequests.isEmpty()) {
                append("\t+-- None")
            } else {
                waterfallMediationRequests.forEach {
                    append(it).appendLine()
                    append("\t")
                }
            }
        }
    }

    /**
     * Posts the outcome to the main-thread bus, with the placement id in arg1 and the outcome as
     * the message object.
     */
    fun sendAuditFinishedEvent(auditOutcome: AuditOutcome) {
        // 17 is the event bus id of a finished waterfall audit
        if (EventBus.hasReceivers(17)) {
            val eventBusMainThread = EventBus.eventBusMainThread
            val message = eventBusMainThread.obtainMessage(17).apply {
                arg1 = placement.id
                obj = auditOutcome
            }
            eventBusMainThread.sendMessage(message)
        }
    }

    /**
     * Integer division drops the fraction, so 2500 ms gives 2 seconds; this value is used only in
     * the timeout log message.
     */
    fun scheduleAuditTimeout() {
        val timeoutSecond = auditTimeoutMs / 1000L
        Logger.debug("Waterfall - Setting audit timeout for $auditTimeoutMs ms")
        scheduledExecutorService.schedule(Runnable {
            onAuditTimeout(this, timeoutSecond)
        }, auditTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
    }

    /**
     * Requests the given network for an ad.
     */
    fun requestNetwork(request: WaterfallMediationRequest, ignoreTimeToDownload: Boolean) {
        // The entry runs a fixed order of checks: adapter start, then capping, then ad type
        // support. The first check that fails gives the entry a failed result, reports it and
        // returns without fetching.
        val networkModel = request.networkModel

        // REQUESTING is posted before any check, so a rejected entry shows REQUESTING and then its
        // rejection status.
        sendFetchStatusEvent(request, FetchStatus.REQUESTING)

        val networkName = networkModel.name
        Logger.debug("Waterfall - checking entry: $networkName")

        val adapterWrapper = request.adapter

        // Rejects when there is no adapter, or when the adapter start has finished without a true
        // result; a start that errored counts as false. A start that is still pending is not
        // rejected here.
        if (adapterWrapper == null ||
            (adapterWrapper.adapterStarted.isDone &&
                    !ConcurrencyErrors.getOrDefault(adapterWrapper.adapterStarted, false))
        ) {
            Logger.debug("Waterfall - $networkName - Rejected, adapter failed to start")
            val startFailedResult = fetchResultFactory.adapterNotStarted
            request.updateFetchResult(startFailedResult)
            // The cast to StartFailureReason assumes the pool has a reason stored under this
            // network name.
            val startFailureReason =
                MapUtils.get(adapterPool.startFailureReasons, networkName) as StartFailureReason
            analyticsReporter.reportAdapterNotStarted(mediationRequest, request.networkModel, startFailureReason)
            sendFetchStatusEvent(request, FetchStatus.ADAPTER_ERROR)
            return
        }

        if (networkModel.isCapped(impressionsStore)) {
            Logger.debug("Waterfall - $networkName - Ad fetch not allowed for network: \"$networkName\"")

            val fetchResult = fetchResultFactory.capped
            request.updateFetchResult(fetchResult)
            analyticsReporter.reportCapped(request.networkModel, mediationRequest)
            sendFetchStatusEvent(request, FetchStatus.CAPPED)
            return
        }

        // Builds the request options from the network, placement and mediation request. Banner
        // options are attached only for banner placements.
        val fetchOptions = FetchOptions.Builder(networkName, placement.adType, screenUtils).apply {
            networkInstanceId = networkModel.instanceId
            placement = this@AdStatus.placement
            adRequestId = mediationRequest.requestId
            mediationSessionId = mediationRequest.mediationSessionId
            isHybridSetup = networkModel.options["is_hybrid_setup", false]
            if (this@AdStatus.placement.adType == Constants.AdType.BANNER) {
                bannerOptions = mediationRequest.internalBannerOptions
            }
        }.build()

        // Entries whose adapter cannot serve these options get an UNSUPPORTED_AD_TYPE failure.
        // Updating the result triggers handleFetchResult, which can move on to the next network.
        if (!adapterWrapper.isFetchSupported(fetchOptions)) {
            val adType = FetchOptionsUtils.getAdTypeName(fetchOptions)
            val message =
                "The ${adapterWrapper.marketingName} adapter does not support $adType yet."
            Logger.debug("Waterfall - $networkName does not support $adType yet.")

            request.updateFetchResult(
                fetchResultFactory.getFailedFetchResult(
                    FetchFailure(
                        RequestFailure.UNSUPPORTED_AD_TYPE,
                        message
                    )
                )
            )

            // Banners require the correct size as well as the correct ad type
            analyticsReporter.reportUnsupportedAdType(
                mediationRequest,
                request.networkModel,
                if (adapterWrapper.allAdTypeCapabilities.contains(fetchOptions.adType)) {
                    "Unsupported banner size"
                } else {
                    "Unsupported ad type"
                }
            )

            sendFetchStatusEvent(request, FetchStatus.UNSUPPORTED_AD_TYPE)
            return
        }

        // Reached only when the adapter is present and did not fail to start, the network is not
        // capped, and the fetch is supported.
        performFetch(request, adapterWrapper, fetchOptions, ignoreTimeToDownload)
    }

    /**
     * Starts the fetch on the adapter and watches its result and its timeout.
     */
    fun performFetch(
        request: WaterfallMediationRequest,
        adapter: NetworkAdapter,
        fetchOptions: FetchOptions,
        ignoreTimeToDownload: Boolean
    ) {
        // The listener is attached before the timeout watch. It runs on scheduledExecutorService
        // and turns the adapter's future into an entry update and analytics.
        analyticsReporter.reportFetchRequested(request.networkModel, mediationRequest)
        val instanceFetch = adapter.fetch(fetchOptions)
        // Stored on the entry so finishAudit and onAuditTimeout can read its timeoutMillis and
        // forceRefresh later.
        request.instanceFetch = instanceFetch
        instanceFetch.fetchResultFuture.addListener(
            SettableFuture.Listener<FetchResult> { fetchResult, throwable ->
                onInstanceFetchCompleted(
                    this,
                    ignoreTimeToDownload,
                    request,
                    instanceFetch,
                    fetchResult,
                    throwable
                )
            },
            scheduledExecutorService
        )

        // For normal fetches, a timer races the future for the network's fetchTimeout in seconds.
        // For forceRefresh fetches there is no timer; a still-pending fetch is marked as timed out
        // at once.
        if (!instanceFetch.forceRefresh) {
            ConcurrencyErrors.withTimeout(
                instanceFetch.fetchResultFuture,
                scheduledExecutorService,
                request.networkModel.fetchTimeout(),
                TimeUnit.SECONDS
            ).addListener(
                SettableFuture.Listener<FetchResult> { result, throwable ->
                    onFetchTimeoutResult(request, this, result, throwable)
                },
                scheduledExecutorService
            )
        } else if (!instanceFetch.fetchResultFuture.isDone) {
            val fetchResult = fetchResultFactory.timeout
            request.updateFetchResult(fetchResult)
        }
    }

    /**
     * Setting the flag before building results sends any fetch that completes later into
     * lateFetchResult instead of the waterfall.
     */
    fun finishAudit() {
        auditStarted.set(true)

        if (!auditFuture.isDone) {
            // Produces one NetworkResult per entry, in waterfall order.
            val networkResults = waterfallMediationRequests.map {
                val fetchFailure = it.fetchResult.fetchFailure
                // Timed-out entries also get a timeout report. For example, a clock of 10,000 and
                // timeoutMillis of 7,000 give ttd 3,000. With no instance fetch, timeoutMillis is
                // 0 and ttd equals the current time.
                if (fetchFailure?.errorType == RequestFailure.TIMEOUT) {
                    val currentTimeMillis = clockHelper.currentTimeMillis
                    val instanceFetch = it.instanceFetch
                    val timeToDownload = instanceFetch?.timeoutMillis ?: 0L
                    val ttd = currentTimeMillis - timeToDownload
                    val isHeaderBidding = instanceFetch?.forceRefresh ?: false
                    analyticsReporter.reportFetchTimeout(
                        mediationRequest,
                        it.networkModel,
                        ttd,
                        isHeaderBidding
                    )
                }

                it.createNetworkResult(mediationRequest, false)
            }.toList()

            auditFuture.set(
                AuditResult(
                    networkResults = networkResults,
                    waterfallMediationRequests = waterfallMediationRequests
                )
            )
        }
    }

    /**
     * The final audit output: per-entry NetworkResults plus the entries themselves.
     */
    class AuditResult(
        val networkResults: List<NetworkResult>,
        val waterfallMediationRequests: List<WaterfallMediationRequest>
    )

    /**
     * Per-entry status posted to the event bus as the waterfall runs.
     */
    enum class FetchStatus {
        REQUESTING,
        FILL,
        NO_FILL,
        TIMEOUT,
        SKIPPED,
        CAPPED,
        ADAPTER_ERROR,
        UNSUPPORTED_AD_TYPE
    }

    /**
     * How the waterfall audit ended: a fill, nothing left to fetch, or the audit timer.
     */
    enum class AuditOutcome {
        FILL,
        NO_FILL,
        TIMEOUT
    }

    /**
     * Event payload for one entry's status; only the status, network name and instance id are kept
     * as properties.
     */
    class InstanceFetchStatus(
        val fetchStatusDuringWaterfall: FetchStatus,
        adType: Constants.AdType,
        networkName: String,
        networkInstanceId: String
    ) {
        val networkName = networkName
        val networkInstanceId = networkInstanceId
    }

    companion object {
        /**
         * Called when the [FetchResult] of a waterfall entry changes from [from] to [to].
         */
        private fun handleFetchResult(
            adStatus: AdStatus,
            waterfallMediationRequest: WaterfallMediationRequest,
            from: FetchResult,
            to: FetchResult
        ) {
            // Failure handling and fill handling both return early once the flag is set, so one
            // finished audit cannot be reopened.
            with(adStatus) {
                // Results that arrive after the audit has finished are ignored
                if (!auditStarted.get()) {
                    if (to.isSuccess) {
                        Logger.debug("Waterfall - Got a fill from ${waterfallMediationRequest.networkModel.name}")

                        // Got a successful fetch result: stop every entry and report the
                        // status of the ones whose result changed.
                        sendFetchStatusEvent(waterfallMediationRequest, FetchStatus.FILL)
                        // compareAndSet lets only one path, fill or timeout, cancel the entries.
                        // If the timeout won, the loop is skipped, finishAudit does nothing
                        // because the future is done, and the FILL event is still posted.
                        if (auditStarted.compareAndSet(false, true)) {
                            for (request in waterfallMediationRequests) {
                                // Store the state here to detect whether stopping changed it
                                val preCancelState = request.fetchResult
                                // Cancelling changes the result of entries that are still pending
                                // or not yet requested, and each of those gets a status event. The
                                // filled entry and finished entries keep their results.
                                request.cancel("Waterfall audit stopped")
                                if (preCancelState != request.fetchResult) {
                                    // Assumes a result changed by cancel carries a failure,
                                    // because the !! would throw otherwise.
                                    when (request.fetchResult.fetchFailure!!.errorType) {
                                        RequestFailure.SKIPPED -> FetchStatus.SKIPPED
                                        RequestFailure.TIMEOUT -> FetchStatus.TIMEOUT
                                        else -> FetchStatus.NO_FILL
                                    }.also {
                                        sendFetchStatusEvent(request, it)
                                    }
                                }
                            }
                        }
                        finishAudit()

                        sendAuditFinishedEvent(AuditOutcome.FILL)
                    } else {
                        val fetchFailure = waterfallMediationRequest.fetchResult.fetchFailure
                        Logger.debug("Waterfall - Fetch was not successful for ${waterfallMediationRequest.networkModel.name} - Reason: $fetchFailure")
                        val previousFetchFailure = from.fetchFailure
                        // Only a change away from a failed result is handled. A move from a
                        // success to a failure is ignored, and the first real result always
                        // qualifies because entries start as NOT_YET_REQUESTED.
                        if (previousFetchFailure != null) {
                            if (fetchFailure != null) {
                                // This maps the failure type to a status: SKIPPED becomes SKIPPED,
                                // TIMEOUT becomes TIMEOUT, and every other type becomes NO_FILL.
                                when (fetchFailure.errorType) {
                                    RequestFailure.SKIPPED -> FetchStatus.SKIPPED
                                    RequestFailure.TIMEOUT -> FetchStatus.TIMEOUT
                                    else -> FetchStatus.NO_FILL
                                }.also {
                                    sendFetchStatusEvent(waterfallMediationRequest, it)
                                }
                            }

                            // An entry whose earlier result was TIMEOUT does not move the
                            // waterfall again when its real result arrives later.
                            if (previousFetchFailure.errorType != RequestFailure.TIMEOUT) {
                                // The next entry is requested only if the iterator has one, the
                                // audit has not started, and hasAvailableNetworks is false. In any
                                // other case the audit ends with NO_FILL.
                                val shouldFetchNextNetwork = if (networkIterator.hasNext()) {
                                    if (auditStarted.get()) {
                                        false
                                    } else {
                                        !hasAvailableNetworks
                                    }
                                } else {
                                    false
                                }
                                if (shouldFetchNextNetwork) {
                                    requestNetwork(networkIterator.next(), false)
                                } else {
                                    Logger.debug("Waterfall - No more networks to fetch in the waterfall")
                                    finishAudit()

                                    sendAuditFinishedEvent(AuditOutcome.NO_FILL)
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * The guard makes the timeout act at most once, and not at all if a fill or finishAudit
         * already completed the audit.
         */
        private fun onAuditTimeout(adStatus: AdStatus, timeoutSecond: Long) {
            with(adStatus) {
                if (!auditFuture.isDone &&
                    auditStarted.compareAndSet(false, true)
                ) {
                    Logger.debug("Waterfall - Time to auction of $timeoutSecond seconds has expired.")

                    // Makes one last attempt: the first entry that was never fetched
                    // (timeoutMillis of 0), whose adapter exists, whose network is not capped and
                    // whose adapter reports ready gets fetched with ignoreTimeToDownload set.
                    // Every other entry is marked as timed out and cancelled.
                    var fetchedFallbackNetwork = false
                    for (waterfallMediationRequest in waterfallMediationRequests) {
                        val timeToDownload =
                            waterfallMediationRequest.instanceFetch?.timeoutMillis ?: 0L

                        val adapter = waterfallMediationRequest.adapter
                        val networkModel = waterfallMediationRequest.networkModel

                        if (!fetchedFallbackNetwork
                            && timeToDownload == 0L
                            && adapter != null
                            && !networkModel.isCapped(impressionsStore)
                            && adapter.isReady(networkModel.adType, networkModel.instanceId)
                        ) {
                            fetchedFallbackNetwork = true
                            // Passing true makes onInstanceFetchCompleted still store this entry's
                            // result and report analytics, even though the audit has started.
                            requestNetwork(waterfallMediationRequest, true)
                        } else {
                            waterfallMediationRequest.timedOut = true
                            waterfallMediationRequest.cancel("Timeout has been reached")
                        }
                    }

                    // Runs after the loop, so the fallback entry's result in the audit is whatever
                    // it holds at this moment.
                    finishAudit()

                    sendAuditFinishedEvent(AuditOutcome.TIMEOUT)
                }
            }
        }

        private fun onInstanceFetchCompleted(
            adStatus: AdStatus,
            ignoreTimeToDownload: Boolean,
            waterfallMediationRequest: WaterfallMediationRequest,
            instanceFetch: InstanceFetch,
            fetchResult: FetchResult?,
            throwable: Throwable?
        ) {
            with(adStatus) {
                // Results that arrive after the audit are only stored for the late fill checks.
                // The fallback fetch from the timeout path is the exception.
                if (auditStarted.get() && !ignoreTimeToDownload) {
                    waterfallMediationRequest.lateFetchResult = fetchResult
                    val networkModel = waterfallMediationRequest.networkModel
                    Logger.debug("Waterfall - we received a result for [${networkModel.name} - ${networkModel.instanceId}] after the audit has been finished, keeping it for the late fill checks...")
                    return
                }

                @Suppress("NAME_SHADOWING")
                val fetchResult = fetchResult ?: run {
                    val errorMessage = if (throwable == null) {
                        "Unknown issue happened"
                    } else {
                        val cause = throwable.cause
                        if (cause != null) cause.localizedMessage else throwable.localizedMessage
                    }
                    fetchResultFactory.getFailedFetchResult(
                        FetchFailure(
                            RequestFailure.UNKNOWN,
                            errorMessage
                        )
                    )
                }

                val currentTimeMillis = clockHelper.currentTimeMillis
                // ttd is the time since the fetch's timeoutMillis, and networkTime is the time
                // since the result's own timestamp. For example, a clock of 5,000 and a result
                // time of 4,200 give a networkTime of 800.
                val ttd =
                    currentTimeMillis - (waterfallMediationRequest.instanceFetch?.timeoutMillis ?: 0L)
                val networkTime = currentTimeMillis - fetchResult.time

                // Analytics are sent only when the entry accepted the update. Updating also
                // triggers handleFetchResult for this entry.
                val canUpdateFetchResult =
                    waterfallMediationRequest.updateFetchResult(fetchResult)
                val networkModel = waterfallMediationRequest.networkModel
                if (canUpdateFetchResult) {
                    val fetchFailure = fetchResult.fetchFailure
                    if (fetchFailure != null) {
                        when (fetchFailure.errorType) {
                            // Failure types pick the report: adapter start failures, the two skip
                            // types, CANCELED (not reported), and all other failures. All other
                            // failures include the error message unless the type is NO_FILL.
                            RequestFailure.ADAPTER_NOT_STARTED -> {
                                val reason = MapUtils.get(
                                    adapterPool.startFailureReasons,
                                    networkModel.name
                                ) as StartFailureReason
                                analyticsReporter.reportAdapterNotStarted(mediationRequest, networkModel, reason)
                            }

                            RequestFailure.SKIPPED_NO_ACTIVITY,
                            RequestFailure.SKIPPED_TMN_CONSTRAINTS -> {
                                val message = toErrorMessage(fetchFailure.errorType).orEmpty()
                                analyticsReporter.reportFetchSkipped(mediationRequest, networkModel, message)
                            }

                            RequestFailure.CANCELED -> Unit

                            else -> {
                                analyticsReporter.reportFetchFailure(
                                    mediationRequest,
                                    networkModel,
                                    ttd,
                                    instanceFetch.forceRefresh,
                                    networkTime,
                                    // Only send the extra network info for errors other than no fill
                                    if (fetchFailure.errorType != RequestFailure.NO_FILL) fetchFailure.message else null
                                )
                            }
                        }
                    } else {
                        // A result with no failure is reported as a fetch success, with the same
                        // timing values as a failure.
                        analyticsReporter.reportFetchSuccess(
                            mediationRequest,
                            networkModel,
                            ttd,
                            instanceFetch.forceRefresh,
                            networkTime
                        )
                    }
                }
            }
        }

        private fun onFetchTimeoutResult(
            waterfallMediationRequest: WaterfallMediationRequest,
            adStatus: AdStatus,
            result: FetchResult?,
            throwable: Throwable?
        ) {
            // Only a timeout from the timer marks the entry as TIMEOUT. A normal completion is
            // already handled by the fetch listener in performFetch.
            if (ConcurrencyErrors.isTimeoutException(throwable)) {
                val fetchResult = adStatus.fetchResultFactory.timeout
                waterfallMediationRequest.updateFetchResult(fetchResult)
            }
        }

        /**
         * Each call builds a fresh InstanceFetchStatus from the entry's network model and posts it
         * on the main-thread bus.
         */
        fun sendFetchStatusEvent(
            waterfallMediationRequest: WaterfallMediationRequest,
            fetchStatus: FetchStatus
        ) {
            // 16 is the event bus id of an instance fetch status update
            if (EventBus.hasReceivers(16)) {
                val networkModel = waterfallMediationRequest.networkModel
                val statusEvent = InstanceFetchStatus(
                    fetchStatus,
                    networkModel.adType,
                    networkModel.name,
                    networkModel.instanceId
                )

                val eventBusMainThread = EventBus.eventBusMainThread
                val message = eventBusMainThread.obtainMessage(16)
                message.obj = statusEvent
                eventBusMainThread.sendMessage(message)
            }
        }
    }
}
