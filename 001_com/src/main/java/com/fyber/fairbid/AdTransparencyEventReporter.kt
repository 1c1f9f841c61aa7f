/*
 * Turns successful ad shows into analytics events that carry the ad's metadata, read from the
 * showing network adapter's interceptor. onEvent picks out AdShowRequest wrappers, and
 * reportAdTransparency waits for the display to succeed before calling reportAdMetadata. That
 * method checks a chain of preconditions and blocks for up to timeoutMillis on the interceptor's
 * future. It then either hands the report to sendMetadataEvent or records why metadata is missing
 * through analyticsReporter. Every failure after the preconditions ends as a
 * reportSnoopyMissingMetadata call with a reason taken from MissingMetadataException.
 */
package com.fyber.fairbid

import android.util.Log
import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.adapter.AdapterPool
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONException

/**
 * Reports the metadata of shown ads, obtained from the networks' interceptors, as analytics events.
 */
class AdTransparencyEventReporter(
    val analyticsReporter: MediationEventReporter,
    val adapterPool: AdapterPool,
    val executor: ScheduledExecutorService
) : EventStream.EventListener<AdWrapper> {

    /**
     * The timeout for waiting for metadata from the network's interceptor.
     */
    val timeoutMillis: Long = 10000L

    /**
     * Events are cast to AdWrapper; only an AdShowRequest starts a report, and every other wrapper
     * is ignored.
     */
    override fun onEvent(event: AdWrapper) {
        val adWrapper = event as AdWrapper
        when (adWrapper) {
            is AdShowRequest -> {
                reportAdTransparency(
                    adWrapper.placementShow,
                    adWrapper.adDisplay
                )
            }
            else -> { /* Doesn't report metadata for other events. */
            }
        }
    }

    /**
     * A full-screen ad counts as shown on a successful DisplayResult from its display stream.
     * Other ad types count as shown when adDisplayedListener completes with true. Both listeners
     * are registered with executor.
     */
    internal fun reportAdTransparency(placementShow: ShowFallbackController, adDisplay: WaitingAdDisplay) {
        if (placementShow.adType.isFullScreenAd) {
            adDisplay.displayEventStream.subscribe(executor) { displayResult: DisplayResult ->
                if (displayResult.isSuccess) {
                    reportAdMetadata(placementShow)
                }
            }
        } else {
            adDisplay.adDisplayedListener.addListener(
                { d, e ->
                    if (d == true) {
                        reportAdMetadata(placementShow)
                    }
                },
                executor
            )
        }
    }

    /**
     * Obtains metadata from the network's interceptor and reports it.
     */
    fun reportAdMetadata(placement: ShowFallbackController) {
        // A null current result means no network was shown, and this is the only skip that gets
        // logged. A missing network model or adapter returns with no log and no event.
        if (placement.currentResult != null) {
            val network = placement.currentNetworkModel ?: return
            // The adapter is looked up by network name while holding the adapterPool lock.
            val adapter = synchronized(adapterPool) {
                adapterPool.getAdapter(
                    network.name,
                    true
                )
            } ?: return
            // Passed on to sendMetadataEvent as the SDK version in the event's network info.
            val sdkVersionInfo = adapter.marketingVersion

            if (adapter.interceptor == null) {
                val msg = "Network ${network.name} does not support snooping"
                if (DebugConfig.enabled) {
                    Log.d("Snoopy", msg)
                }
                return
            }

            if (!adapter.isAdTransparencyEnabledFor(placement.adType)) {
                val msg = "Snooping not enabled for ${network.name}"
                if (DebugConfig.enabled) {
                    Log.d("Snoopy", msg)
                }
                return
            }


            // The interceptor completes reportFuture through MetadataFutureCallback, and the get
            // below blocks this thread for up to timeoutMillis (10000 ms) waiting for it.
            try {
                val reportFuture = SettableFuture.create<Result<MetadataReport>>()
                adapter.interceptor?.getMetadataForInstance(
                    network.adType,
                    network.instanceId,
                    MetadataFutureCallback(reportFuture)
                )
                reportFuture[timeoutMillis, TimeUnit.MILLISECONDS]!!
                    .onSuccess {
                        sendMetadataEvent(placement, sdkVersionInfo, it)
                    }
                    .onFailure {
                        // Only MissingMetadataException is expected as a failure. Any other type
                        // is rethrown as IllegalArgumentException, which the catch (e: Exception)
                        // below turns into an unknownException report.
                        when (val errorValue = it) {
                            is MissingMetadataException -> {
                                Logger.debug("AdTransparencyEventReporter - Ad metadata not being reported because of the following error:\n$it")
                                analyticsReporter.reportSnoopyMissingMetadata(placement, errorValue.reason)
                            }
                            else -> throw IllegalArgumentException("Unexpected exception value, should be MissingMetadataException, got ${errorValue::class.simpleName}")
                        }
                    }
            } catch (e: TimeoutException) {
                // Reached when the interceptor has not completed the future within timeoutMillis.
                Logger.debug("AdTransparencyEventReporter - Ad metadata not being reported because of the timeout while waiting for it:\n$e")
                val missingMetadataException = MissingMetadataException.metadataReadTimeoutException
                analyticsReporter.reportSnoopyMissingMetadata(placement, missingMetadataException.reason)
            } catch (e: Exception) {
                // Report other errors as missing metadata.
                Logger.debug("AdTransparencyEventReporter - Ad metadata not being reported because of the following error:\n$e")
                val missingMetadataException = MissingMetadataException.unknownException
                analyticsReporter.reportSnoopyMissingMetadata(placement, missingMetadataException.reason)
            }
        } else {
            Logger.debug("AdTransparencyEventReporter - Ad metadata not being reported because there wasn't any network shown")
        }
    }

    /**
     * Sends the ad metadata as an analytics event.
     */
    fun sendMetadataEvent(
        placement: ShowFallbackController,
        sdkVersionInfo: String,
        report: MetadataReport
    ) {
        // Empty metadata is reported as missing instead.
        if (report.isEmpty) {
            Logger.debug("AdTransparencyEventReporter - Ad metadata not being reported because it's empty")
            val missingMetadataException = MissingMetadataException.unknownException
            analyticsReporter.reportSnoopyMissingMetadata(placement, missingMetadataException.reason)
        } else {
            // The event takes its request info from the placement's mediation request, its network
            // info from the current network model plus sdkVersionInfo, and its IA headers from the
            // fallback bid. The metadata itself goes in through InterceptorMetadataProvider.
            try {
                analyticsReporter.eventFactory.create(AnalyticsEventType.SNOOPY_AD_IMPRESSION_METADATA)
                    .apply {
                        val showRequest = (placement.placementRequestResult as WaterfallRequestContext).mediationRequest
                        requestInfo = MediationEventReporter.buildRequestInfo(showRequest)
                        networkInfo = MediationEventReporter.run { placement.currentNetworkModel.toNetworkInfoWithMessage(sdkVersionInfo) }
                        errorMetadata = MediationEventReporter.run { placement.fallbackBid.parseIaHeaders() }
                        metadataProvider = InterceptorMetadataProvider(report)
                        params["triggered_by"] = "impression"
                    }
                    .also {
                        analyticsReporter.blockingEventSender.sendEvent(it, false)
                    }
            } catch (e: JSONException) {
                // A JSONException while building any event field is reported as a metadata parsing
                // failure instead of sending the event.
                analyticsReporter.reportSnoopyMissingMetadata(
                    placement,
                    MissingMetadataException.metadataParsingException.reason
                )
            }
        }
    }
}
