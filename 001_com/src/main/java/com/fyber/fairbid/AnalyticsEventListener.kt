/*
 * Listens to the ad lifecycle stream for shows (AdShowRequest) and tracks each one: when the ad is
 * shown it sends SHOW_SUCCESS and pings the fill's impression URL (after the billable impression,
 * with BILLABLE_SHOW_SUCCESS, when the network reports one); a click pings the click URL and sends
 * AD_CLICK (every banner click, the first click of other ads); a rewarded completion posts to the
 * completion URL and sends AD_COMPLETION; closing a full-screen ad sends AD_CLOSE. Refreshed
 * banners skip SHOW_SUCCESS. Tracking URLs come from the show's auction answer.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.http.connection.HttpClient
import com.fyber.fairbid.http.requests.JsonPostBodyProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.request.MediationRequest
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ScheduledThreadPoolExecutor

internal class AnalyticsEventListener(
    private val executorService: ScheduledThreadPoolExecutor,
    private val analyticsReporter: MediationEventReporter,
    private val clockHelper: Utils.ClockHelper
) : EventStream.EventListener<AdEvent> {

    override fun onEvent(event: AdEvent) {
        if (event is AdShowRequest) {
            trackShow(event.placementShow, event.adDisplay, event.mediationRequest)
        }
    }

    private fun trackShow(placementShow: ShowFallbackController, adDisplay: AdDisplay, request: MediationRequest) {
        val adType = placementShow.adType
        adDisplay.adDisplayedListener.addListener({ shown, _ ->
            if (shown == true) {
                if (!request.isRefresh) {
                    send(placementShow, AnalyticsEventType.SHOW_SUCCESS, null)
                }
                if (adDisplay.supportsBillableImpressionCallback()) {
                    adDisplay.billableImpressionListener.addListener({ billable, _ ->
                        if (billable == true) {
                            ping(trackingUrls(placementShow).impressionUrl)
                            send(placementShow, AnalyticsEventType.BILLABLE_SHOW_SUCCESS, null)
                        }
                    }, executorService)
                } else {
                    ping(trackingUrls(placementShow).impressionUrl)
                }
            }
        }, executorService)

        val onClick = EventStream.EventListener<Boolean?> { clicked ->
            if (clicked == true) {
                ping(trackingUrls(placementShow).clickUrl)
                send(placementShow, AnalyticsEventType.AD_CLICK, clockHelper.currentTimeMillis - placementShow.showSuccessTimestamp)
            }
        }
        if (adType == Constants.AdType.BANNER) {
            adDisplay.clickEventStream.addListener({ onClick.onEvent(it) }, executorService)
        } else {
            adDisplay.clickEventStream.firstEventFuture.addListener({ clicked, _ -> onClick.onEvent(clicked) }, executorService)
            adDisplay.closeListener.addListener({ closed, _ ->
                if (closed == true) {
                    send(placementShow, AnalyticsEventType.AD_CLOSE, clockHelper.currentTimeMillis - placementShow.showSuccessTimestamp)
                }
            }, executorService)
        }

        if (adType == Constants.AdType.REWARDED) {
            adDisplay.rewardListener.addListener({ rewarded, _ ->
                if (rewarded == true) {
                    postCompletion(placementShow)
                    send(placementShow, AnalyticsEventType.AD_COMPLETION, clockHelper.currentTimeMillis - placementShow.showSuccessTimestamp)
                }
            }, executorService)
        }
    }

    private fun trackingUrls(placementShow: ShowFallbackController): TrackingUrls =
        placementShow.fallbackBid?.trackingUrls ?: TrackingUrls.EMPTY

    private fun ping(url: String) {
        if (url.isEmpty()) {
            Logger.debug("AnalyticsEventListener - no tracking url for this ad")
            return
        }
        HttpClient.createHttpConnectionBuilder<Any?>(url).build().trigger(executorService)
    }

    /**
     * Posts the custom parameters, the time in seconds and a hash of the url and the date.
     */
    private fun postCompletion(placementShow: ShowFallbackController) {
        val url = trackingUrls(placementShow).completionUrl
        if (url.isEmpty()) return
        val date = Date()
        val payload = JSONObject()
        placementShow.showOptions?.customParameters?.takeIf { it.isNotEmpty() }?.let {
            payload.put("custom_parameters", JSONObject(it))
        }
        payload.put("timestamp", date.time / 1000)
        val dateString = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)
        payload.put("hash_value", Utils.generateDigestForString("$url${dateString}YOUR_HASH_SECRET", "SHA512"))
        HttpClient.createHttpConnectionBuilder<Any?>(url)
            .withPostBodyProvider(JsonPostBodyProvider(payload))
            .build()
            .trigger(executorService)
    }

    /**
     * Show events carry the show timing (latency since the show started, age since the fill) and
     * the winner's fallback details; timeSinceShown is added as latency for clicks, completions and
     * closes.
     */
    private fun send(placementShow: ShowFallbackController, type: AnalyticsEventType, timeSinceShown: Long?) {
        val now = clockHelper.currentTimeMillis
        val context = placementShow.placementRequestResult as WaterfallRequestContext
        val event = analyticsReporter.applyAutoRequestFlag(
            analyticsReporter.eventFactory.createEvent(type), placementShow.adType, placementShow.placementId
        )
        MediationEventReporter.applyShowTiming(event, placementShow, now - placementShow.timeoutMillis, now - context.fallbackValue)
        MediationEventReporter.applyShowInfo(event, placementShow)
        event.errorMetadata = MediationEventReporter.run { placementShow.fallbackBid.parseIaHeaders() }
        event.consentInfo = analyticsReporter.privacyParamsFactory.consentInfo
        if (type == AnalyticsEventType.SHOW_SUCCESS) {
            event.params["ecpm"] = placementShow.currentNetworkModel?.ecpm
        }
        timeSinceShown?.let { event.params["latency"] = it }
        SenderUtils.dispatch(analyticsReporter.eventSender, event, "event", event, false)
    }
}
