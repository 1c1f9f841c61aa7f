/*
 * Handles the end of one network's fetch in an auction: it reports the outcome to analytics, then
 * settles the auction session's future with a NetworkResult. onComplete first picks an analytics
 * event from three facts: whether the network is a PMN, whether a result or an error arrived, and
 * whether the error is a timeout. PMN events carry the network model, while other events pass none
 * and add the session's fallback flag. It then records a load status, turns any error into a
 * failed FetchResult through the session's fetch result factory, and builds the NetworkResult
 * from that result plus the auction data's pricing, domain, creative and campaign fields. Every
 * completion except a canceled one ends by setting the future.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.common.concurrency.FutureBinder
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.display.NetworkModel

/**
 * The constructor captures everything the callback needs, since onComplete receives only the
 * result and the error. startTime is measured against the session clock, and timeout is only
 * copied into timeout events; it is never enforced here.
 */
internal class FetchResultListener(
    private val isPmn: Boolean,
    private val timeout: Int,
    private val auctionSession: AuctionSession,
    private val fetchOptions: FetchOptions,
    private val networkModel: NetworkModel,
    private val adapter: NetworkAdapter,
    private val auctionData: BaseAdResponse,
    private val demandSource: String,
    private val startTime: Long
) : SettableFuture.Listener<FetchResult?> {
    @Suppress("detekt.ComplexMethod", "detekt.LongMethod")
    override fun onComplete(result: FetchResult?, error: Throwable?) {
        // A canceled fetch leaves before latency, analytics, load status or the future are
        // touched, so nothing at all is reported for it.
        if (result?.fetchFailure?.errorType == RequestFailure.CANCELED) {
            // ignore the canceled network
            return
        }

        // Latency is in the session clock's milliseconds: a start at 10,000 and a completion at
        // 10,350 give 350. Every analytics event below carries it.
        val fetchLatency = auctionSession.clockHelper.currentTimeMillis - startTime

        // Both branches check the result before the error, so a non-null result decides the event
        // even if an error is also present. When both are null, no analytics event is sent.
        when {
            isPmn -> {
                when {
                    result != null -> {
                        if (result.isSuccess) {
                            // The analytics provider must be an AnalyticsReporter for this cast to
                            // succeed. The event is built in layers: placement info is wrapped
                            // first, then request info with this network model and the auction
                            // data.
                            val analyticsReporter = auctionSession.analyticsProvider as AnalyticsReporter
                            val placement = auctionSession.placement
                            val event = AnalyticsReporter.applyCommonParams(
                                analyticsReporter.applyAutoRequestFlag(
                                    analyticsReporter.eventFactory.createEvent(EventType.PMN_LOAD_SUCCESS),
                                    placement.adType,
                                    placement.id
                                ),
                                networkModel,
                                auctionSession.adUnit,
                                auctionSession.mediationRequest,
                                auctionData
                            )
                            event.consentInfo = analyticsReporter.privacyParamsFactory.consentInfo
                            event.customParams["latency"] = fetchLatency
                            EventSendHelper.send(analyticsReporter.eventSender, event, "event", event, false)
                        } else {
                            (auctionSession.analyticsProvider as AnalyticsReporter)
                                .reportPmnLoadError(
                                    networkModel,
                                    auctionSession.placement,
                                    auctionSession.adUnit,
                                    auctionSession.mediationRequest,
                                    auctionData,
                                    "The fetch was unsuccessful",
                                    fetchLatency
                                )
                        }
                    }

                    error != null -> {
                        // Only timeouts get their own event carrying the configured timeout. Any
                        // other error goes through reportPmnLoadError with the exception message
                        // embedded in the text.
                        if (FutureBinder.isTimeoutError(error)) {
                            val analyticsReporter = auctionSession.analyticsProvider as AnalyticsReporter
                            val placement = auctionSession.placement
                            val event = AnalyticsReporter.applyCommonParams(
                                analyticsReporter.applyAutoRequestFlag(
                                    analyticsReporter.eventFactory.createEvent(EventType.PMN_LOAD_TIMEOUT),
                                    placement.adType,
                                    placement.id
                                ),
                                networkModel,
                                auctionSession.adUnit,
                                auctionSession.mediationRequest,
                                auctionData
                            )
                            event.consentInfo = analyticsReporter.privacyParamsFactory.consentInfo
                            event.customParams["latency"] = fetchLatency
                            // pmn_timeout holds the constructor's timeout exactly as given; no
                            // unit conversion happens here.
                            event.customParams["pmn_timeout"] = timeout
                            EventSendHelper.send(analyticsReporter.eventSender, event, "event", event, false)
                        } else {
                            (auctionSession.analyticsProvider as AnalyticsReporter)
                                .reportPmnLoadError(
                                    networkModel,
                                    auctionSession.placement,
                                    auctionSession.adUnit,
                                    auctionSession.mediationRequest,
                                    auctionData,
                                    "The following error arose when fetching the network: ${error.message}",
                                    fetchLatency
                                )
                        }
                    }
                }
            }
            else -> {
                // Non-PMN fetches report FMP events and pass null instead of the network model.
                // Success, failure and timeout events all add the session's fallback flag.
                when {
                    result != null -> {
                        if (result.isSuccess) {
                            val analyticsReporter = auctionSession.analyticsProvider as AnalyticsReporter
                            val placement = auctionSession.placement
                            val event = AnalyticsReporter.applyCommonParams(
                                analyticsReporter.applyAutoRequestFlag(
                                    analyticsReporter.eventFactory.createEvent(EventType.FMP_LOAD_SUCCESS),
                                    placement.adType,
                                    placement.id
                                ),
                                null,
                                auctionSession.adUnit,
                                auctionSession.mediationRequest,
                                auctionData
                            )
                            event.consentInfo = analyticsReporter.privacyParamsFactory.consentInfo
                            event.customParams["latency"] = fetchLatency
                            event.customParams["fallback"] = auctionSession.fallback
                            EventSendHelper.send(analyticsReporter.eventSender, event, "event", event, false)
                        } else {
                            (auctionSession.analyticsProvider as AnalyticsReporter).reportFmpLoadError(
                                auctionSession.placement,
                                auctionSession.adUnit,
                                auctionSession.mediationRequest,
                                auctionData,
                                "The fetch was unsuccessful",
                                fetchLatency,
                                isFallback = auctionSession.fallback
                            )
                        }
                    }

                    error != null -> {
                        // If we had a timeout, log it
                        if (FutureBinder.isTimeoutError(error)) {
                            val analyticsReporter = auctionSession.analyticsProvider as AnalyticsReporter
                            val placement = auctionSession.placement
                            val event = AnalyticsReporter.applyCommonParams(
                                analyticsReporter.applyAutoRequestFlag(
                                    analyticsReporter.eventFactory.createEvent(EventType.FMP_LOAD_TIMEOUT),
                                    placement.adType,
                                    placement.id
                                ),
                                null,
                                auctionSession.adUnit,
                                auctionSession.mediationRequest,
                                auctionData
                            )
                            event.consentInfo = analyticsReporter.privacyParamsFactory.consentInfo
                            event.customParams["latency"] = fetchLatency
                            // Non-PMN timeouts record the same timeout value under
                            // exchange_timeout instead of pmn_timeout.
                            event.customParams["exchange_timeout"] = timeout
                            event.customParams["fallback"] = auctionSession.fallback
                            EventSendHelper.send(analyticsReporter.eventSender, event, "event", event, false)
                        } else {
                            (auctionSession.analyticsProvider as AnalyticsReporter)
                                .reportFmpLoadError(
                                    auctionSession.placement,
                                    auctionSession.adUnit,
                                    auctionSession.mediationRequest,
                                    auctionData,
                                    "The following error arose when fetching the network: ${error.message}",
                                    fetchLatency,
                                    isFallback = auctionSession.fallback
                                )
                        }
                    }
                }
            }
        }

        // This starts as the raw result, but the error block below replaces it. If both a result
        // and an error arrive, the failure built from the error is what gets reported.
        var resultToReport = result

        // Load status is recorded through the static AuctionSession.recordLoadStatus, keyed by
        // network name and instance id. This is independent of the analytics events above.
        if (result != null) {
            if (result.isSuccess) {
                AuctionSession.recordLoadStatus(
                    PmnLoadStatus(
                        LoadEventType.LOAD_SUCCESS,
                        networkModel.name,
                        fetchOptions.networkInstanceId
                    )
                )
                auctionSession.logger.log("Fetch succeeded for network: ${networkModel.name}")
            } else {
                AuctionSession.recordLoadStatus(
                    PmnLoadStatus(
                        LoadEventType.LOAD_FAILURE,
                        networkModel.name,
                        fetchOptions.networkInstanceId
                    )
                )
                auctionSession.logger.log("Fetch failed for network: ${networkModel.name}")
            }
        }

        if (error != null) {
            auctionSession.logger.logFormatted(
                "There was an error while fetching \"%s\" with fo=%s. Error - %s",
                networkModel.name,
                fetchOptions,
                error.message
            )
            // Each error path records exactly one status and maps a FetchFailure into a failed
            // FetchResult through the session's fetch result factory.
            var fetchFailure: FetchFailure
            if (FutureBinder.isTimeoutError(error)) {
                AuctionSession.recordLoadStatus(
                    PmnLoadStatus(
                        LoadEventType.LOAD_TIMEOUT,
                        networkModel.name,
                        fetchOptions.networkInstanceId
                    )
                )
                // Timeouts become RequestFailure.TIMEOUT with a fixed message, whatever the
                // timeout's length.
                fetchFailure = FetchFailure(RequestFailure.TIMEOUT, "Request timed out")
                resultToReport = auctionSession.fetchResultFactory.getFailedFetchResult(fetchFailure)
            } else {
                AuctionSession.recordLoadStatus(
                    PmnLoadStatus(
                        LoadEventType.UNKNOWN_ERROR,
                        networkModel.name,
                        fetchOptions.networkInstanceId
                    )
                )
                // Other errors become SKIPPED and take their message from the error's cause, so an
                // error without a cause yields a null message.
                fetchFailure =
                    FetchFailure(RequestFailure.SKIPPED, error.cause?.message)
                resultToReport = auctionSession.fetchResultFactory.getFailedFetchResult(fetchFailure)
            }
        }

        // This is reached only when result and error were both null. The factory's unknown result
        // means the future is never set without a result; the request id, however, must be
        // non-null for the builder call below.
        if (resultToReport == null) {
            resultToReport = auctionSession.fetchResultFactory.unknown
        }
        // Reports to the Future that the fetch is finished.
        auctionSession.future.set(
            NetworkResult.Builder(
                resultToReport!!, networkModel, adapter, auctionSession.mediationRequest
                    .requestId!!
            )
                .setPricingValue(auctionData.price)
                .setDemandSource(demandSource)
                .setAdvertiserDomain(auctionData.advertiserDomain)
                .setCreativeId(auctionData.creativeId)
                .setCampaignId(auctionData.campaignId)
                .build()
        )

        // The log line uses the reported result, not the raw one, so an error turned into a
        // failure shows as failed with the mapped failure's message.
        auctionSession.logger.logFormatted(
            "setAuctionResult finished: %s  - ct: [%s] %s",
            adapter.canonicalName, fetchOptions.adType,
            if (resultToReport.isSuccess) "success" else "failed: ${resultToReport.fetchFailure?.message}"
        )
    }
}
