/*
 * Turns a session event into a flat map of snake_case keys, adding the SDK init timestamp taken
 * from the SessionData it holds.
 */
package com.fyber.fairbid

internal class SessionEventData constructor(
    eventId: Int,
    creationTimestamp: Long,
    eventVersion: Int,
    private val dataHolder: DataHolder,
    sdkSessionId: String,
    connectionType: String,
    userSessionId: String,
    background: Boolean
) : BaseEvent(
    eventId,
    creationTimestamp,
    eventVersion,
    sdkSessionId,
    connectionType,
    userSessionId,
    background
) {
    override fun toMap(): Map<String, Any?> {
        // Only a SessionData holder is accepted; any other DataHolder makes this cast throw
        // ClassCastException.
        val sessionData = dataHolder as SessionData
        var sdkInitTimestamp = sessionData.sdkInitTimestamp
        // Fall back to the lazily provided timestamp when none was recorded
        if (sdkInitTimestamp <= 0L) {
            // For example, a recorded value of 0 or -1 is replaced here, while any value of 1 or
            // more is kept as recorded.
            sdkInitTimestamp = sessionData.initData.initTimestamp.value
        }
        return mapOf(
            "connection_type" to connectionType,
            "sdk_session_id" to sdkSessionId,
            "sdk_init_timestamp" to sdkInitTimestamp,
            "event_version" to eventVersion,
            "event_creation_timestamp" to creationTimestamp,
            "event_id" to eventId,
            "user_session_id" to userSessionId,
            "background" to background
        )
    }
}
