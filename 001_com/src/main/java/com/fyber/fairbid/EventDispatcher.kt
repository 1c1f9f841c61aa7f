/*
 * Holds an event factory together with the sender used to deliver blocking events.
 */
package com.fyber.fairbid

internal class EventDispatcher(
    val eventFactory: AdEventFactory,
    val blockingEventSender: BlockingEventSender
) {
    companion object {
        @JvmStatic
        fun dispatch(sender: BlockingEventSender, event: AnalyticsEvent, name: String, event1: AnalyticsEvent, flag: Boolean) =
            SenderUtils.dispatch(sender, event, name, event1, flag)
    }
}
