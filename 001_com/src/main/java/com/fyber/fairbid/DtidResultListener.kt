/*
 * Measures how long an id request took and reports its success or failure as an analytics event.
 * Each callback reads the clock, removes this listener from the delegate, computes latency against
 * requestContext.odtRequestTime, and sends the event through the blocking sender.
 */
package com.fyber.fairbid

internal class DtidResultListener(
    private val requestContext: OdtIdRequester,
    private val analytics: EventDependencies
) : ListenerTarget {

    override fun onOdtIdReceived(odtId: String) {
        val now = requestContext.clockHelper.getCurrentTimeMillis()
        PmnDelegateProvider.removeListener(this)
        // Latency is the current time minus the stored request start, e.g. 1500 - 1200 = 300 ms;
        // this relies on odtRequestTime having been set when the request began.
        val latency = now - requestContext.odtRequestTime.get()
        analytics.eventFactory.create(AnalyticsEventType.ODT_ID_REQUEST_SUCCESS).apply {
            params["latency"] = latency
        }.also {
            EventSenderHelper.send(analytics.blockingEventSender, it, "event", it, false)
        }
    }

    override fun onOdtIdFailed(odtError: DtidResultCode) {
        val now = requestContext.clockHelper.getCurrentTimeMillis()
        PmnDelegateProvider.removeListener(this)
        val latency = now - requestContext.odtRequestTime.get()
        analytics.eventFactory.create(AnalyticsEventType.ODT_ID_REQUEST_FAILURE).apply {
            // The failure event carries the enum name of the code alongside the latency.
            params["error"] = odtError.name
            params["latency"] = latency
        }.also {
            EventSenderHelper.send(analytics.blockingEventSender, it, "event", it, false)
        }
    }
}
