/*
 * Passes a virtual currency error to the current listener, then records a failure analytics event
 * carrying the currency id, server message, error and request latency.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.offerwall.VirtualCurrencyErrorResponse
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyListener
import java.util.concurrent.atomic.AtomicReference

/**
 * Forwards virtual currency errors to the registered VirtualCurrencyListener and
 * reports them to analytics.
 */
class VcsErrorReporter(
    val vcsListener: AtomicReference<VirtualCurrencyListener>,
    val analyticsReporter: OfferWallTracker,
    val startTimeMillis: Long
) {
    fun reportError(error: VirtualCurrencyErrorResponse) {
        // When no listener is set, nothing is reported, not even the analytics event. When one is
        // set, it is notified before the event is built.
        vcsListener.get()?.let { listener ->
            listener.onVirtualCurrencyError(error)
            val offerWallReporter = analyticsReporter as OfferWallAnalyticsReporter
            // The cast requires the reporter to be an OfferWallAnalyticsReporter. Latency is
            // measured from startTimeMillis, so a clock of 5300 with a start of 5000 gives 300 ms.
            val latency = offerWallReporter.clockHelper.getCurrentTimeMillis() - startTimeMillis
            val event = offerWallReporter.eventFactory.createEvent(EventType.OFFER_WALL_VCS_REQUEST_FAILURE)
            event.customParams.put("currency_id", error.currencyId)
            event.customParams.put("error_message", error.serverErrorMessage)
            event.customParams.put("latency", latency)
            event.customParams.put("ofw_error", error.error)
            AnalyticsEventSubmitter.submit(offerWallReporter.blockingEventSender, event, "event", event, false)
        }
    }
}
