/*
 * Reports network-side ad metadata to analytics after a placement's ad is actually shown. onEvent
 * picks out show requests, and awaitDisplayThenReport waits on the display signal that fits the ad
 * type. reportNetworkMetadata then asks the chosen adapter's interceptor for metadata through a
 * MetadataFutureCallback and blocks on the future for at most timeoutMillis. A non-empty report is
 * sent as a SNOOPY_AD_IMPRESSION_METADATA event by sendMetadataEvent, while timeouts, missing or
 * empty metadata and errors become reportSnoopyMissingMetadata calls with a reason. The display
 * callbacks run on the given executor, so the blocking wait ties up one of its threads rather than
 * the caller of onEvent.
 */
package com.fyber.fairbid

import android.util.Log
import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.adapter.AdapterPool
import org.json.JSONException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class AdTransparencyEventReporter(
    private val analyticsReporter: WaterfallAnalyticsReporter,
    private val adapterPool: AdapterPool,
    executor: ScheduledThreadPoolExecutor,
    private val timeoutMillis: Long
) : EventStream.EventListener<Model.Event> {

    private val executor: ScheduledExecutorService = executor

    /*
     * For full-screen ads, it awaits for the ad to be displayed.
     * Then, once it's displayed, it fetches the network instance metadata.
     * For other ads, it awaits the ad displayed listener.
     * Then, it fetches the network instance metadata.
     */
    override fun onEvent(event: Model.Event) {
        // Every other event type is ignored.
        if (event is PlacementShowRequest) {
            awaitDisplayThenReport(event.placementShow, event.adDisplay)
        }
    }

    private fun awaitDisplayThenReport(adObject: PlacementShowController, adDisplay: AdDisplay) {
        // Full-screen ads are reported once their display event stream completes successfully;
        // other ads wait for the ad-displayed listener instead. In both cases a failed display
        // means nothing is reported at all, not even a missing-metadata event.
        if (adObject.placementRequestResult.adType.isFullScreenAd) {
            adDisplay.displayEventStream.then(executor) {
                if (it.isSuccess) {
                    reportNetworkMetadata(adObject)
                }
            }
        } else {
            adDisplay.adDisplayedListener.then(
                executor
            ) { success, _ ->
                if (success == true) {
                    reportNetworkMetadata(adObject)
                }
            }
        }
    }

    private fun reportNetworkMetadata(adObject: PlacementShowController) {
        // Each early return from here through the ad type check ends the flow without any
        // analytics event; only the later steps report missing metadata.
        adObject.networkResult ?: run {
            Logger.debug("AdTransparencyEventReporter - Ad metadata not being reported because there wasn't any network shown")
            return
        }

        val chosenNetwork = adObject.fallbackNetworkModel ?: return

        // The pool is locked for the lookup alone; the adapter is then used outside the lock.
        val adapter =
            synchronized(adapterPool) { adapterPool.getAdapter(chosenNetwork.name, true) } ?: return

        val marketingVersion = adapter.marketingVersion

        // An adapter without an interceptor cannot supply metadata, so the method stops here and
        // only logs when SnoopyLog is enabled.
        if (adapter.interceptor == null) {
            val message = "Network ${chosenNetwork.name} does not support snooping"
            if (SnoopyLog.isEnabled) {
                Log.d("Snoopy", message)
            }

            return
        }

        if (!adapter.isAdTransparencyEnabledFor(adObject.placementRequestResult.adType)) {
            val message = "Snooping not enabled for ${chosenNetwork.name}"
            if (SnoopyLog.isEnabled) {
                Log.d("Snoopy", message)
            }
            return
        }

        try {
            // The interceptor answers through a callback; the callback completes this future so
            // the method can wait for the answer synchronously.
            val future = SettableFuture.create<Result<MetadataReport>>()
            adapter.interceptor?.getMetadataForInstance(
                chosenNetwork.creativeType,
                chosenNetwork.instanceId,
                MetadataFutureCallback(future)
            )

            // get blocks this executor thread for up to timeoutMillis and throws TimeoutException
            // if the callback has not completed the future by then. For example, with
            // timeoutMillis 3000 an answer arriving after 3 s is not waited for, and the
            // read-timeout reason is reported instead.
            with(
                future.get(
                    timeoutMillis,
                    TimeUnit.MILLISECONDS
                )
            ) {
                if (isSuccess) {
                    sendMetadataEvent(adObject, marketingVersion, this.getOrThrow())
                }

                // A Result holds either a value or an exception, so at most one of these two
                // branches does work. Any failure other than MissingMetadataException throws here,
                // and the generic catch below turns that into an unknownException report.
                exceptionOrNull()?.let {
                    if (it is MissingMetadataException) {
                        Logger.debug("AdTransparencyEventReporter - Ad metadata not being reported because of the following error:\n$it")
                        analyticsReporter.reportSnoopyMissingMetadata(adObject, it.reason)
                    } else {
                        throw IllegalArgumentException("Unexpected exception value, should be MissingMetadataException, got ${it::class.simpleName}")
                    }
                }
            }
        } catch (e: TimeoutException) {
            Logger.debug("AdTransparencyEventReporter - Ad metadata not being reported because of the timeout while waiting for it:\n$e")
            analyticsReporter.reportSnoopyMissingMetadata(
                adObject,
                MissingMetadataException.metadataReadTimeoutException.reason
            )
        } catch (e: Exception) {
            Logger.debug("AdTransparencyEventReporter - Ad metadata not being reported because of the following error:\n$e")
            analyticsReporter.reportSnoopyMissingMetadata(
                adObject,
                MissingMetadataException.unknownException.reason
            )
        }
    }

    private fun sendMetadataEvent(
        placementShow: PlacementShowController,
        marketingVersion: String?,
        metadataReport: MetadataReport
    ) {
        // An empty report is treated as missing metadata with the unknown-exception reason instead
        // of sending an empty event.
        if (metadataReport.isEmpty()) {
            Logger.debug("AdTransparencyEventReporter - Ad metadata not being reported because it's empty")
            analyticsReporter.reportSnoopyMissingMetadata(
                placementShow,
                MissingMetadataException.unknownException.reason
            )
        } else {
            try {
                // The event carries placement, network and impression data for this show plus the
                // metadata itself, and triggered_by marks it as sent on impression.
                val event = analyticsReporter.eventFactory.createEvent(SdkEventCode.SNOOPY_AD_IMPRESSION_METADATA)
                event.placementData =
                    WaterfallAnalyticsReporter.placementDataFor(placementShow.placementRequestResult.request)
                event.networkData =
                    WaterfallAnalyticsReporter.networkDataFor(placementShow.fallbackNetworkModel, marketingVersion)
                event.impressionData = WaterfallAnalyticsReporter.impressionDataFor(placementShow.impressionInfo)
                event.metadataProvider = InterceptorMetadataProvider(metadataReport)
                event.customParams.put("triggered_by", "impression")
                analyticsReporter.blockingEventSender.blockingDispatch(event, false)
            } catch (e: JSONException) {
                analyticsReporter.reportSnoopyMissingMetadata(
                    placementShow,
                    MissingMetadataException.metadataParsingException.reason
                )
            }
        }
    }

    /**
     * Bridges the interceptor callback onto the future: success and error each complete it with a
     * Result, which reportNetworkMetadata unpacks after get.
     */
    private class MetadataFutureCallback(private val future: SettableFuture<Result<MetadataReport>>) :
        MetadataStore.MetadataCallback {
        override fun onSuccess(adMetadata: MetadataReport) {
            future.set(Result.success(adMetadata))
        }

        override fun onError(error: MissingMetadataException) {
            future.set(Result.failure(error))
        }
    }
}
