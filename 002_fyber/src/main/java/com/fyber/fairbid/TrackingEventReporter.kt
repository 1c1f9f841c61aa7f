/*
 * Listens to placement events and, for each trackable show request, attaches callbacks to the ad
 * display's futures and event streams. These callbacks fire tracking URLs and analytics reports.
 * All callbacks run on the given executor, which also sends the HTTP requests. The ad type decides
 * which callbacks are attached. Every type gets the displayed listener. Non-banners get the first
 * display result, close and one-shot click handlers. Banners get a handler for each click, and
 * rewarded ads also get the completion handler. Durations are computed from the injected clock
 * against timestamps stored on the show controller.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.ConcurrencyErrors
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.http.connection.HttpClient
import com.fyber.fairbid.http.requests.JsonPostBodyProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.request.MediationRequest
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import org.json.JSONException
import org.json.JSONObject

internal class TrackingEventReporter(
    executorService: ScheduledThreadPoolExecutor,
    analyticsReporter: AnalyticsReporter,
    private val clockHelper: Utils.ClockHelper,
) : EventStream.EventListener<PlacementEvent> {

    /**
     * The scheduled pool is kept only as a plain ExecutorService, because here it is only handed
     * to listeners, stream attachment and HTTP triggers.
     */
    private val executorService: ExecutorService = executorService
    /**
     * The reporter is used only through its AnalyticsSink side.
     */
    private val analyticsSink: AnalyticsSink = analyticsReporter

    /**
     * Other placement events are ignored, and each show request starts tracking for that show.
     */
    override fun onEvent(event: PlacementEvent) {
        // only show requests are tracked
        (event as? PlacementShowRequest)?.let {
            trackShow(it.placementShow, it.adDisplay, it.mediationRequest)
        }
    }

    /**
     * Both durations come from one clock read. showDurationMillis subtracts the controller's
     * timeoutMillis, and totalTimeMillis subtracts the request start time. For example, now 5000
     * with a start of 1000 gives 4000. An id outside the three constants reports nothing, and
     * errorMessage is only passed on for a failure to start.
     */
    private fun reportEvent(eventId: Int, placementShow: PlacementShowController, errorMessage: String?) {
        val currentTime = clockHelper.currentTimeMillis
        val showDurationMillis = currentTime - placementShow.timeoutMillis
        val totalTimeMillis = currentTime - placementShow.placementRequestResult.getStartTimeMillis()
        when (eventId) {
            ANALYTICS_SHOW -> analyticsSink.reportShow(placementShow, showDurationMillis, totalTimeMillis)
            ANALYTICS_FAILED_TO_START -> analyticsSink.reportShowFailure(placementShow, showDurationMillis, totalTimeMillis, errorMessage)
            ANALYTICS_COMPLETE -> analyticsSink.reportBillableImpression(placementShow, showDurationMillis, totalTimeMillis)
        }
    }

    private fun trackShow(
        placementShow: PlacementShowController,
        adDisplay: AdDisplay,
        request: MediationRequest
    ) {
        val placementRequestResult = placementShow.placementRequestResult
        // For a result that is not trackable nothing is attached, so no URL or analytics event
        // fires for that show.
        if (placementRequestResult.isTrackable()) {
            // Registration order does not decide callback order; each handler runs whenever its
            // own future or stream completes on the executor.
            val adType = placementRequestResult.getAdType()

            // ad impression, check if billableImpressionListener is available and fallback otherwise
            adDisplay.adDisplayedListener.addListener(
                { success, throwable ->
                    trackAdShown(request, this, placementShow, adDisplay, success, throwable)
                },
                executorService
            )

            // ad close, only for full-screen ads (not banners)
            if (placementShow.placementRequestResult.getAdType() != Constants.AdType.BANNER) {
                // waiting for first display result
                adDisplay.displayEventStream.firstEventFuture.addListener(
                    { displayResult, throwable ->
                        trackDisplayResult(adDisplay, this, placementShow, displayResult, throwable)
                    },
                    executorService
                )

                // ad close callback
                adDisplay.closeListener.addListener(
                    { success, throwable ->
                        trackCloseResult(this, placementShow, success, throwable)
                    },
                    executorService
                )
            }

            // ad click callback
            if (adType == Constants.AdType.BANNER) {
                // attach handles every event on the banner's click stream, so repeated clicks are
                // each tracked.
                adDisplay.clickEventStream.attach(executorService) { success ->
                    trackClickResult(placementShow, this, success)
                }
            } else {
                // Full-screen ads only track the first click; later clicks on the same display are
                // not reported.
                adDisplay.clickEventStream.firstEventFuture.addListener(
                    { success, throwable ->
                        trackClickCallback(placementShow, this, success, throwable)
                    },
                    executorService
                )
            }

            // ad completion callback, for rewarded ads
            if (adType == Constants.AdType.REWARDED) {
                // Only rewarded ads post the completion URL and report completion.
                adDisplay.rewardListener.addListener(
                    { success, throwable ->
                        trackCompletion(placementShow, this, success, throwable)
                    },
                    executorService
                )
            }

        }
    }

    /**
     * The handlers live in the companion and take the reporter explicitly, so they reach its
     * executor, clock and sink through that argument.
     */
    private companion object {
        /**
         * Selectors passed to reportEvent to choose the sink method.
         */
        const val ANALYTICS_SHOW = 1
        const val ANALYTICS_FAILED_TO_START = 2
        const val ANALYTICS_COMPLETE = 3

        /**
         * Attached only when the display supports a billable impression callback. On success, it
         * fires the impression URL and reports a complete event. A false or null result does
         * nothing.
         */
        fun trackBillableImpression(
            placementShow: PlacementShowController,
            trackingEventReporter: TrackingEventReporter,
            success: Boolean?,
            throwable: Throwable?
        ) {
            Logger.debug("TrackingEventReporter - billable impression: $success")

            if (success == true) {
                val impressionUrl = placementShow.auctionData.trackingUrls.impressionUrl

                // A null or empty impression URL falls through to the debug log, but the complete
                // event is still reported below.
                impressionUrl?.takeUnless { it.isNullOrEmpty() }?.let { url ->
                    HttpClient.createHttpConnectionBuilder(url).build()
                        .trigger(trackingEventReporter.executorService)
                }
                    ?: Logger.debug("TrackingEventReporter - impression not being tracked for successfully shown ad because impression URL was not found")

                trackingEventReporter.reportEvent(ANALYTICS_COMPLETE, placementShow, null)
            }
        }

        /**
         * On a successful display, reports a show and then handles the impression. If the display
         * supports it, the impression URL is deferred to the billable impression callback.
         * Otherwise it is fired right away, so it is sent on at most one of the two paths.
         */
        private fun trackAdShown(
            mediationRequest: MediationRequest,
            trackingEventReporter: TrackingEventReporter,
            placementShow: PlacementShowController,
            adDisplay: AdDisplay,
            success: Boolean?,
            throwable: Throwable?
        ) {
            Logger.debug("TrackingEventReporter - result: $success")

            if (success == true) {
                // Refresh requests skip the show analytics but still go through impression
                // tracking.
                if (!mediationRequest.isRefresh) {
                    trackingEventReporter.reportEvent(ANALYTICS_SHOW, placementShow, null)
                }

                if (adDisplay.supportsBillableImpressionCallback()) {
                    adDisplay.billableImpressionListener.addListener(
                        { billableImpressionSuccess, billableImpressionThrowable ->
                            trackBillableImpression(
                                placementShow,
                                trackingEventReporter,
                                billableImpressionSuccess,
                                billableImpressionThrowable
                            )
                        },
                        trackingEventReporter.executorService,
                    )
                } else {
                    // track impression
                    placementShow.auctionData.trackingUrls.impressionUrl.takeUnless { it.isNullOrEmpty() }?.let { url ->
                        HttpClient.createHttpConnectionBuilder(url).build()
                            .trigger(trackingEventReporter.executorService)
                    } ?: Logger.debug("TrackingEventReporter - impression not being tracked for successfully shown ad because impression URL was not found")
                }
            }
        }

        /**
         * Acts only on a failed first display result. A timeout error is reported as a show
         * timeout with the result's display timeout threshold. Any other error is reported as a
         * failure to start.
         */
        private fun trackDisplayResult(
            adDisplay: AdDisplay,
            trackingEventReporter: TrackingEventReporter,
            placementShow: PlacementShowController,
            displayResult: DisplayResult?,
            throwable: Throwable?
        ) {
            Logger.debug("TrackingEventReporter - DisplayResult: $displayResult")

            displayResult!!.takeUnless { it.isSuccess }?.let {
                if (it.getError()?.errorType == DisplayResult.ErrorType.TIMEOUT) {
                    // The timeout is tagged "No activity" when the display was still waiting for
                    // an activity; otherwise the tag is null.
                    val requestType = if (adDisplay.isWaitingForActivity) {
                        "No activity"
                    } else {
                        null
                    }
                    val timeoutThresh = it.displayTimeout
                    val currentTime = trackingEventReporter.clockHelper.currentTimeMillis
                    val showDurationMillis = currentTime - placementShow.timeoutMillis
                    val totalTimeMillis = currentTime - placementShow.placementRequestResult.getStartTimeMillis()

                    trackingEventReporter.analyticsSink.reportShowTimeout(
                        placementShow, showDurationMillis, totalTimeMillis,
                        timeoutThresh, requestType
                    )
                } else {
                    // Failures on shows whose source is the request winner are not reported as a
                    // failure to start.
                    if (placementShow.showSource != PlacementShowController.ShowSource.REQUEST_WINNER) {
                        trackingEventReporter.reportEvent(
                            ANALYTICS_FAILED_TO_START,
                            placementShow,
                            it.errorMessage
                        )
                    }
                }
            }
        }

        /**
         * Two independent checks run here. A successful close reports how long the ad was shown;
         * for example, a close at 12000 after show success at 9000 gives 3000. A timeout, whether
         * thrown directly or as the cause of the throwable, is reported as a close timeout with
         * its duration.
         */
        private fun trackCloseResult(
            trackingEventReporter: TrackingEventReporter,
            placementShow: PlacementShowController,
            success: Boolean?,
            throwable: Throwable?
        ) {
            if (success == true) {
                val timeShownMillis =
                    trackingEventReporter.clockHelper.currentTimeMillis - placementShow.showSuccessTimestamp

                // add new analytics event when close callback happens
                trackingEventReporter.analyticsSink.reportClose(placementShow, timeShownMillis)
            }

            (throwable as? ConcurrencyErrors.TimeoutException
                ?: throwable?.cause as? ConcurrencyErrors.TimeoutException)?.let {
                val currentTime = trackingEventReporter.clockHelper.currentTimeMillis
                val showDurationMillis = currentTime - placementShow.timeoutMillis
                val totalTimeMillis = currentTime - placementShow.placementRequestResult.getStartTimeMillis()
                trackingEventReporter.analyticsSink.reportCloseTimeout(
                    placementShow,
                    showDurationMillis,
                    totalTimeMillis,
                    it.durationMillis
                )
            }
        }

        /**
         * Runs once per banner click event. It fires the click URL when non-empty and reports the
         * time from show success to the click.
         */
        private fun trackClickResult(
            placementShow: PlacementShowController,
            trackingEventReporter: TrackingEventReporter,
            success: Boolean
        ) {
            if (success) {
                val url = placementShow.auctionData.trackingUrls.clickUrl
                if (url.isNotEmpty()) {
                    HttpClient.createHttpConnectionBuilder(url).build()
                        .trigger(trackingEventReporter.executorService)
                }
                val timeToClickMillis =
                    trackingEventReporter.clockHelper.currentTimeMillis - placementShow.showSuccessTimestamp
                trackingEventReporter.analyticsSink.reportClick(placementShow, timeToClickMillis)
            } else {
                Logger.debug("TrackingEventReporter - Click callback not successful")
            }
        }

        /**
         * One-shot variant for full-screen ads. Here the future's result may be null or come with
         * a throwable, and the throwable is logged when the click is not a success.
         */
        private fun trackClickCallback(
            placementShow: PlacementShowController,
            trackingEventReporter: TrackingEventReporter,
            success: Boolean?,
            throwable: Throwable?
        ) {
            if (success == true) {
                val url = placementShow.auctionData.trackingUrls.clickUrl
                if (url.isNotEmpty()) {
                    HttpClient.createHttpConnectionBuilder(url).build()
                        .trigger(trackingEventReporter.executorService)
                }
                val timeToClickMillis =
                    trackingEventReporter.clockHelper.currentTimeMillis - placementShow.showSuccessTimestamp
                trackingEventReporter.analyticsSink.reportClick(placementShow, timeToClickMillis)
            } else {
                Logger.debug("TrackingEventReporter - Click callback not successful - $throwable")
            }
        }

        /**
         * On a successful reward, it posts a JSON payload to the completion URL when that URL is
         * non-empty. Completion time is reported whether or not the URL was posted.
         */
        private fun trackCompletion(
            placementShow: PlacementShowController,
            trackingEventReporter: TrackingEventReporter,
            success: Boolean?,
            throwable: Throwable?
        ) {
            if (success == true) {
                // track completion URL
                val url = placementShow.auctionData.trackingUrls.completionUrl
                if (url.isNotEmpty()) {
                    val showOptions = placementShow.showOptions

                    val userPayload = UserPayload()

                    // Custom parameters are added as a nested object only when show options exist
                    // and the map is non-empty. A JSON error drops them without stopping the post.
                    if (showOptions != null) {
                        try {
                            val customParameters = showOptions.customParameters
                            if (!customParameters.isNullOrEmpty()) {
                                userPayload.json.put(
                                    "custom_parameters",
                                    JSONObject(customParameters)
                                )
                            }
                        } catch (e: JSONException) {
                            // custom parameters that can't be added are left out
                        }
                    }
                    try {
                        val date = Date()
                        // The payload timestamp is in whole seconds, so 5999 ms becomes 5.
                        val seconds = date.time / 1000
                        userPayload.json.put("timestamp", seconds)
                        val dateString = UserPayload.dateFormat.format(date)
                        // The SHA512 digest covers the completion URL, the formatted date and a
                        // fixed trailing literal, in that order. The same Date instance feeds both
                        // the timestamp and the date string.
                        val hashDigest = Utils.generateDigestForString(
                            String.format(
                                Locale.ENGLISH,
                                "%s%sYOUR_HASH_SECRET",
                                url,
                                dateString
                            ), "SHA512"
                        )
                        userPayload.json.put("hash_value", hashDigest)
                    } catch (e: JSONException) {
                        // fields that can't be added are left out
                    }

                    // The post is sent even when some fields were left out, since the JSON errors
                    // above are caught.
                    HttpClient.createHttpConnectionBuilder(url)
                        .withPostBodyProvider(JsonPostBodyProvider(userPayload.json))
                        .build()
                        .trigger(trackingEventReporter.executorService)
                }
                // Measured from show success, like the close and click durations.
                val timeShownMillis =
                    trackingEventReporter.clockHelper.currentTimeMillis - placementShow.showSuccessTimestamp
                trackingEventReporter.analyticsSink.reportCompletion(placementShow, timeShownMillis)
            } else {
                Logger.debug("TrackingEventReporter - Completion callback not successful - $throwable")
            }
        }
    }
}
