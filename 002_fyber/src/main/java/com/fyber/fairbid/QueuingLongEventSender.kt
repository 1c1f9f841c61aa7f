/*
 * A start-event response handler that stores the init timestamp in the analytics data holder.
 */
package com.fyber.fairbid

internal class QueuingLongEventSender(
    private val dataHolder: AnalyticsDataHolder,
    queuingEventSender: QueuingEventSender
) : StartEventResponseHandler(queuingEventSender, OfferWallLogger, 0) {

    override fun handleInitTimestamp(timestamp: Long) {
        dataHolder.storeTimestamp(timestamp)
    }
}
