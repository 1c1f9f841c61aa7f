/*
 * Writes the init timestamp from the start event response into the session data. The cast requires
 * dataHolder to be a SessionDataHolder.
 */
package com.fyber.fairbid

internal class SessionTimeTracker(
    private val dataHolder: SessionData,
    queuingEventSender: QueuingEventSender
) : StartEventResponseHandler(queuingEventSender, OfferWallLogger) {
    override fun onInitTimestamp(timeSpent: Long) {
        (dataHolder as SessionDataHolder).initTimestamp = timeSpent
    }
}
