/*
 * Consumes ad lifecycle events for native ads and turns them into NativeAdLoadListener and per-ad
 * listener callbacks. An AdExpiredEvent carries a request future. Once that future resolves, the
 * ready cached native ad is taken from the winning adapter, given a reporting context, shown and
 * tracked, marked as shown, and reported as loaded. Show and click tracking wait on the display's
 * first events, send analytics, ping tracking URLs and notify the ad's listener. Future callbacks
 * run on uiExecutorService, and every listener call is posted to mainHandler.
 */
package com.fyber.fairbid

import android.os.Handler
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.nativead.NativeAdError
import com.fyber.fairbid.ads.nativead.NativeAdLoadListener
import com.fyber.fairbid.ads.nativead.internal.InternalNativeAd
import com.fyber.fairbid.ads.nativead.internal.NativeAdReportingContext
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.abstr.FetchCacheKeyPlacementIdProvider
import com.fyber.fairbid.mediation.abstr.NativeCachedAd
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import com.fyber.fairbid.sdk.session.UserSessionTracker
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * All collaborators are injected. placementsHandler is nullable, and when it is null the
 * cached-placement removal step is skipped.
 */
internal class NativeLifecycleEventConsumer(
    private val uiExecutorService: HandlerExecutorService,
    private val executorService: ScheduledThreadPoolExecutor,
    private val mainHandler: Handler,
    private val placementIdProvider: FetchCacheKeyPlacementIdProvider,
    private val userSessionTracker: UserSessionTracker,
    private val listenerHandler: ListenerHandler,
    private val analyticsReporter: MediationEventReporter,
    private val urlPinger: UrlPinger,
    private val placementsHandler: PlacementsHandler?,
    private val clockHelper: Utils.ClockHelper,
    private val impressionsStore: ImpressionsStore
) : EventStream.EventListener<AdEvent> {

    override fun onEvent(event: AdEvent) {
        // takeIf returns null for non-native ad types, which ends onEvent, so the when below only
        // sees native events.
        val nativeEvent = event.takeIf { it.adType == Constants.AdType.NATIVE } ?: return

        when (nativeEvent) {
            is AdFailedEvent -> {
                // An AdFailedEvent reports request start, with the request's id, to the placement
                // listener only, through the UI executor.
                uiExecutorService.execute {
                    dispatchRequestStart(
                        nativeEvent.placementId,
                        nativeEvent.mediationRequest.requestId
                    )
                }
            }

            is AdClosedEvent -> {
                uiExecutorService.execute {
                    // An AdClosedEvent reports a NO_FILL load failure for the placement, which
                    // also removes its placement listener.
                    dispatchLoadFailure(
                        event.placementId,
                        NativeAdError(null, RequestFailure.NO_FILL)
                    )
                }
            }

            is AdExpiredEvent -> handleFetchResult(event = nativeEvent)

            is DisplayAdRequest,
            is AdShowRequest,
            is AdPausedEvent -> {
                // noop
            }
        }
    }

    /**
     * Registers a listener on the event's future instead of blocking; the callback runs on
     * uiExecutorService once the future completes.
     */
    private fun handleFetchResult(event: AdExpiredEvent) {
        event.future.addListener(
            { requestResult: PlacementRequestResult?, throwable: Throwable? ->
                val placementId = event.placementId
                val networkResult = (requestResult as WaterfallRequestContext?)?.networkResult
                // The throwable is never inspected: only a missing requestResult or a missing
                // networkResult leads here, and both end as NO_FILL.
                if (networkResult == null) {
                    dispatchLoadFailure(placementId, NativeAdError(null, RequestFailure.NO_FILL))
                    return@addListener
                }

                val mediationRequest = event.mediationRequest
                val waterfallRequestContext = requestResult as WaterfallRequestContext
                val auctionData = waterfallRequestContext.fallbackPricing
                val fetchState = waterfallRequestContext.fetchState
                val fallbackEvent = waterfallRequestContext.fallbackValue

                // For shared instances the cache key can differ from the public placement id. The
                // same fallbackPlacementId is used both to read the cached ad and to mark it
                // shown.
                val fallbackPlacementId =
                    placementIdProvider.placementIdForSharedInstances(networkResult, placementId)

                val adapter = networkResult.networkAdapter
                // The as? cast yields null when the adapter is absent, when it has no ready ad, or
                // when it returns a non-native cached ad, and any of these sends control to the
                // else branch.
                val cachedAd = adapter
                    ?.getReadyCachedAd(
                        Constants.AdType.NATIVE,
                        networkResult.networkModel.instanceId,
                        fallbackPlacementId
                    ) as? NativeCachedAd

                val readyNativeAd = cachedAd?.nativeAd
                if (readyNativeAd != null && cachedAd != null) {
                    val networkModel = networkResult.networkModel
                    val nativeAd = readyNativeAd
                    val fillTimestamp = clockHelper.getCurrentTimeMillis()
                    // cachedAd can be non-null only if adapter was non-null, so this !! cannot
                    // throw.
                    val networkAdapterDisplayName = adapter!!.marketingName
                    val requiredAssets =
                        nativeAd.requiredNativeAdAssets ?: adapter.requiredNativeAdAssets
                    val reportingContext =
                        NativeAdReportingContext(
                            mediationRequest,
                            networkAdapterDisplayName,
                            fillTimestamp,
                            requiredAssets,
                            networkResult
                        )
                    // The context must be attached before showAndTrack, because the show and click
                    // listeners read fillTimestampMs and mediationRequest from it.
                    nativeAd.reportingContext = reportingContext

                    // The ad is shown before load success is dispatched, so its display streams
                    // already have listeners when the app is told about the ad.
                    showAndTrack(
                        mediationRequest,
                        placementId,
                        networkResult,
                        auctionData,
                        fetchState,
                        fallbackEvent,
                        cachedAd
                    )

                    adapter.markAsShownAndDispatchUnavailability(
                        Constants.AdType.NATIVE,
                        networkModel.instanceId,
                        fallbackPlacementId
                    )
                    // The placement's cached entry is dropped after the adapter is told the
                    // instance was shown.
                    placementsHandler?.removeCachedPlacement(
                        placementId,
                        Constants.AdType.NATIVE
                    )

                    dispatchLoadSuccess(placementId, readyNativeAd)
                } else {
                    // Nothing is shown or marked in this branch; the caller only receives NO_FILL.
                    Logger.warn("NativeLifecycleEventConsumer - Native cached ad not ready for placement $placementId")
                    dispatchLoadFailure(placementId, NativeAdError(null, RequestFailure.NO_FILL))
                }
            },
            uiExecutorService
        )
    }

    /**
     * Calls show on the cached ad and listens only to the firstEventFuture of the display and
     * click streams, so later displays or clicks of the same ad send no further analytics from
     * here.
     */
    private fun showAndTrack(
        mediationRequest: MediationRequest,
        placementId: Int,
        networkResult: NetworkResult,
        auctionData: AuctionData,
        fetchState: FallbackEvent?,
        fallbackValue: Long,
        ad: NativeCachedAd
    ) {
        val adDisplay = ad.show()

        adDisplay.displayEventStream.firstEventFuture.addListener(
            { result: DisplayResult?, throwable: Throwable? ->
                if (result?.isSuccess == true) {
                    val networkModel = networkResult.networkModel
                    val requestToBidDuration = clockHelper.getCurrentTimeMillis()
                    val reportingContext = ad.nativeAd.reportingContext
                    // Without a reporting context the fill time falls back to now, which makes
                    // latency 0.
                    val fillTimestamp = reportingContext?.fillTimestampMs ?: requestToBidDuration
                    val fillToShowDuration = requestToBidDuration - fillTimestamp
                    // Example: with a fill at 1_000 ms, display at 1_250 ms and fallbackValue 400,
                    // latency is 250 and age is 850.
                    val requestDuration = requestToBidDuration - fallbackValue
                    val showEvent = analyticsReporter.applyAutoRequestFlag(
                        analyticsReporter.eventFactory.createEvent(AnalyticsEventType.SHOW_SUCCESS),
                        mediationRequest.adType,
                        mediationRequest.placementId
                    )
                    showEvent.requestInfo = MediationEventReporter.buildRequestInfo(mediationRequest)
                    showEvent.networkInfo = MediationEventReporter.run { networkModel.toNetworkInfo() }
                    showEvent.errorMetadata = MediationEventReporter.run { auctionData.parseIaHeaders() }
                    // The event is tagged as REQUEST_WINNER, with fetchState as its fallback
                    // details.
                    MediationEventReporter.applyFallbackInfo(showEvent, AnalyticsEventName.REQUEST_WINNER, fetchState)
                    showEvent.customParams["age"] = requestDuration
                    showEvent.customParams["latency"] = fillToShowDuration
                    showEvent.customParams["ecpm"] = networkModel.ecpm
                    showEvent.customParams["user_id"] = analyticsReporter.user.userId
                    EventReporting.send(analyticsReporter.eventSender, showEvent, "event", showEvent, false)

                    userSessionTracker.trackImpression(Constants.AdType.NATIVE)
                    // dispatchShow notifies the ad's own adListener, not the load listeners.
                    dispatchShow(
                        placementId,
                        ad.nativeAd.impressionData,
                        ad.nativeAd
                    )

                    impressionsStore.recordImpression(
                        placementId,
                        networkModel.adUnitId,
                        networkModel.networkId
                    )
                    val impressionUrl: String =
                        auctionData.trackingUrls.impressionUrl
                    // An empty impression URL is skipped; a non-empty one is pinged once.
                    impressionUrl.takeIf { it.isNotEmpty() }?.let { urlPinger.ping(it) }
                }
            },
            uiExecutorService
        )

        adDisplay.clickEventStream.firstEventFuture.addListener(
            { result: Boolean?, throwable: Throwable? ->
                if (result == true) {
                    val readyNativeAd = ad.nativeAd
                    val reportingContext = readyNativeAd.reportingContext
                    // Without a reporting context the click analytics event is skipped, but the
                    // click URL is still pinged and the listener is still notified.
                    if (reportingContext != null) {
                        val latencyToClick =
                            clockHelper.getCurrentTimeMillis() - reportingContext.fillTimestampMs
                        // Click analytics use the request stored in the reporting context, while
                        // auction details come from this call's auctionData.
                        val clickMediationRequest = reportingContext.mediationRequest
                        val clickEvent = analyticsReporter.applyAutoRequestFlag(
                            analyticsReporter.eventFactory.createEvent(AnalyticsEventType.AD_CLICK),
                            clickMediationRequest.adType,
                            clickMediationRequest.placementId
                        )
                        clickEvent.requestInfo = MediationEventReporter.buildRequestInfo(clickMediationRequest)
                        clickEvent.networkInfo = MediationEventReporter.run { reportingContext.networkModel.toNetworkInfo() }
                        clickEvent.errorMetadata = MediationEventReporter.run { auctionData.parseIaHeaders() }
                        clickEvent.customParams["latency"] = latencyToClick
                        EventReporting.send(analyticsReporter.eventSender, clickEvent, "event", clickEvent, false)
                    }

                    val clickUrl: String = auctionData.trackingUrls.clickUrl
                    clickUrl.takeIf { it.isNotEmpty() }?.let { urlPinger.ping(it) }

                    dispatchClick(placementId, ad.nativeAd)
                }
            },
            uiExecutorService
        )
    }

    /**
     * The placement listener is removed from placementListeners, so it hears about a load at most
     * once. The global listener stays registered and is told every time. Both calls are posted to
     * mainHandler.
     */
    private fun dispatchLoadSuccess(placementId: Int, ad: InternalNativeAd) {
        val placementAdListener =
            listenerHandler.placementListeners.remove(placementId) as NativeAdLoadListener?
        val globalListener = listenerHandler.nativeAdListener.get() as NativeAdLoadListener?
        if (placementAdListener != null) {
            mainHandler.post { placementAdListener.onLoad(placementId.toString(), ad) }
        }
        if (globalListener != null) {
            mainHandler.post { globalListener.onLoad(placementId.toString(), ad) }
        }
    }

    /**
     * Failure follows the same rule as success: the placement listener is used up and the global
     * listener is kept.
     */
    private fun dispatchLoadFailure(placementId: Int, e: NativeAdError) {
        val placementListener =
            listenerHandler.placementListeners.remove(placementId) as NativeAdLoadListener?
        val globalListener = listenerHandler.nativeAdListener.get() as NativeAdLoadListener?
        if (placementListener != null) {
            mainHandler.post { placementListener.onFailedToLoad(placementId.toString(), e) }
        }
        if (globalListener != null) {
            mainHandler.post { globalListener.onFailedToLoad(placementId.toString(), e) }
        }
    }

    /**
     * Unlike the load dispatchers, this reads the placement listener without removing it, so it
     * can still receive the later load result; the global listener is not told.
     */
    private fun dispatchRequestStart(placementId: Int, requestId: String) {
        val placementListener =
            listenerHandler.placementListeners.get(placementId) as NativeAdLoadListener? ?: return

        mainHandler.post { placementListener.onRequestStart(placementId.toString(), requestId) }
    }

    private fun dispatchShow(
        placementId: Int,
        impressionData: ImpressionData,
        ad: InternalNativeAd
    ) {
        // A native ad with no adListener set gets no onShow, and the event is dropped.
        val nativeAdListener = ad.adListener ?: return
        mainHandler.post { nativeAdListener.onShow(placementId.toString(), impressionData) }
    }

    private fun dispatchClick(placementId: Int, ad: InternalNativeAd) {
        // dispatchShow's rule applies here too: with no adListener there is no onClick.
        val nativeAdListener = ad.adListener ?: return
        mainHandler.post { nativeAdListener.onClick(placementId.toString()) }
    }
}
