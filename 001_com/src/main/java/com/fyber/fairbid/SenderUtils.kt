/*
 * Static helper that passes event1 and flag straight to BlockingEventSender.sendEvent and does
 * nothing else.
 */
package com.fyber.fairbid

internal abstract class SenderUtils {

    companion object {

        @JvmStatic
        fun dispatch(
            sender: BlockingEventSender,
            event: AnalyticsEvent,
            name: String,
            event1: AnalyticsEvent,
            flag: Boolean
        ) {
            sender.sendEvent(event1, flag)
        }

        @JvmStatic
        fun send(sender: BlockingEventSender, event: AnalyticsEvent, name: String, event1: AnalyticsEvent, flag: Boolean) =
            dispatch(sender, event, name, event1, flag)

        @JvmStatic
        fun sendEvent(sender: BlockingEventSender, event: AnalyticsEvent, name: String, event1: AnalyticsEvent, flag: Boolean) =
            dispatch(sender, event, name, event1, flag)

        @JvmStatic
        fun submit(sender: BlockingEventSender, event: AnalyticsEvent, name: String, event1: AnalyticsEvent, flag: Boolean) =
            dispatch(sender, event, name, event1, flag)
    }
}
