/*
 * Reports ID request outcomes as analytics events. Each method builds an event of its type from
 * eventFactory and may add latency or an error name to customData. It then hands the event to the
 * blocking gate through EventSenderUtils. The nested Factory keeps one reporter per product, so
 * repeated create calls for the same ProductName return the same instance.
 */
package com.fyber.fairbid

import com.fyber.fairbid.AnalyticsEvent.AnalyticsEventFactory
import com.fyber.fairbid.OdtAnalyticsReporter.OdtAnalyticsReporterFactory

class OdtIdEventReporter(
    val eventFactory: AnalyticsEventFactory,
    val blockingEventSender: AnalyticsEventGate
) : OdtAnalyticsReporter {

    class Factory(
        val fbEventFactory: AnalyticsEventFactory,
        val fbBlockingEventSender: AnalyticsEventGate,
        val ofwEventFactory: AnalyticsEventFactory,
        val ofwBlockingEventSender: AnalyticsEventGate
    ) : OdtAnalyticsReporterFactory {

        /**
         * Set on the first FAIRBID create and reused after that; ofwReporter does the same for
         * OFFERWALL.
         */
        var fbReporter: OdtIdEventReporter? = null
        var ofwReporter: OdtIdEventReporter? = null

        override fun create(sdkModule: ProductName): OdtIdEventReporter {
            return when (sdkModule) {
                // The elvis operator builds a reporter only when none is cached, and also stores
                // it in the matching field.
                ProductName.FAIRBID -> fbReporter ?: OdtIdEventReporter(fbEventFactory, fbBlockingEventSender).also {
                    fbReporter = it
                }
                ProductName.OFFERWALL -> ofwReporter ?: OdtIdEventReporter(ofwEventFactory, ofwBlockingEventSender).also {
                    ofwReporter = it
                }
            }
        }
    }

    fun reportRequest() {
        val event = eventFactory.create(EventType.ODT_ID_REQUEST)
        EventSenderUtils.sendEvent(blockingEventSender, event, "event", event, false)
    }

    override fun reportRequestSuccess(latency: Long) {
        val event = eventFactory.create(EventType.ODT_ID_REQUEST_SUCCESS)
        // Latency is passed through unchanged; its unit is whatever the caller measured.
        event.customData.put("latency", latency)
        EventSenderUtils.sendEvent(blockingEventSender, event, "event", event, false)
    }

    override fun reportRequestFailure(odtError: OneDtIdError, latency: Long) {
        val event = eventFactory.create(EventType.ODT_ID_REQUEST_FAILURE)
        // The error is recorded by its name string, not as the object.
        event.customData.put("error", odtError.name)
        event.customData.put("latency", latency)
        EventSenderUtils.sendEvent(blockingEventSender, event, "event", event, false)
    }
}
