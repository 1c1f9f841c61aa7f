/*
 * Analytics session event that turns its common fields into a string-keyed map for reporting. The
 * SDK init timestamp is not stored on the event. Instead it is read from the data holder each time
 * toMap runs, alongside the fields passed to the base event.
 */
package com.fyber.fairbid

class SessionEvent(
    eventId: Int,
    timestamp: Long,
    eventVersion: Int,
    val dataHolder: AnalyticsDataHolder,
    sdkSessionId: String,
    connectionType: String,
    userSessionId: String,
    background: Boolean
) : AnalyticsEvent2(
    eventId = eventId,
    timestamp = timestamp,
    eventVersion = eventVersion,
    sdkSessionId = sdkSessionId,
    connectionType = connectionType,
    userSessionId = userSessionId,
    background = background
) {

    override fun toMap(): Map<String, Any?> = mapOf(
        "connection_type" to connectionType,
        "sdk_session_id" to sdkSessionId,
        "sdk_init_timestamp" to dataHolder.sdkInitTimestamp(),
        "event_version" to eventVersion,
        "event_creation_timestamp" to timestamp,
        "event_id" to eventId,
        "user_session_id" to userSessionId,
        "background" to background
    )
}
