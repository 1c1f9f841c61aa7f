package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger

/**
 * The analytics event gate uses [AnalyticsEventConfiguration] to decide if a recently-generated
 * [AnalyticsEvent] shall be dispatched to [QueuingEventSender]
 */
internal class AnalyticsEventGate(
    val queuingEventSender: QueuingEventSender,
    val analyticsEventConfiguration: AnalyticsEventConfiguration
) {

    /**
     * Try dispatching the [event] to [queuingEventSender]
     * The [event] might be dropped if [analyticsEventConfiguration] prescribes so!
     *
     * @param event the event to dispatch
     * @param shouldBatch passed on to [queuingEventSender] when the event is sent
     */
    fun dispatch(event: AnalyticsEvent, shouldBatch: Boolean) {
        val type = event.eventType.id
        // Both the global "enabled" key and the per-type key (the event type id as a string)
        // default to true. An event is dropped only when one of them is explicitly off.
        if (!analyticsEventConfiguration.get("enabled", true) ||
            !analyticsEventConfiguration.get(type.toString(), true)) {
            Logger.format("Event %d is not being sent - disabled by remote configuration.", type)
            return
        }

        // Queue the event; if the sender is idle, take it and send the next queued event
        if (queuingEventSender.eventQueue.offer(event)) {
            Logger.debug("[QueuingEventSender] The event ${event.eventType.id} has been queued successfully")
            // Only the caller that flips isReady from true to false sends. Other callers just
            // leave their event queued.
            if (queuingEventSender.isReady.compareAndSet(true, false)) {
                // The polled event may be an older one rather than this event, yet it is sent with
                // this call's shouldBatch.
                val next = queuingEventSender.eventQueue.poll()
                if (next != null) {
                    Logger.debug("[QueuingEventSender] The event ${next.eventType.id} will now be sent")
                    queuingEventSender.send(next, shouldBatch)
                } else {
                    // If another caller emptied the queue meanwhile, readiness is restored so
                    // later events are not left waiting.
                    queuingEventSender.isReady.compareAndSet(false, true)
                }
            }
        } else {
            Logger.debug("[QueuingEventSender] Discarding event ${event.eventType.id} - the queue has reached its maximum size of 10000")
        }
    }
}
