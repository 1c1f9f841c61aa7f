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
    }
}
