/*
 * Copies the DataHolder's Soomla detection flag into an event's params as "soomla_integrated".
 */
package com.fyber.fairbid

abstract class SoomlaUtils {

    companion object {
        @JvmStatic
        fun addSoomlaFlag(
            event: AnalyticsEvent,
            dataHolder: DataHolder
        ) {
            val params = event.params
            params["soomla_integrated"] = dataHolder.isSoomlaDetected
        }
    }
}
