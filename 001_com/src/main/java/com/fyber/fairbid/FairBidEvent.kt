/*
 * The event header of the FairBid module. sdk_init_timestamp is read from the data holder when the
 * map is built, so events queued before the server answered the start event carry the timestamp
 * once it is known; until then it is left out.
 */
package com.fyber.fairbid

internal class FairBidEvent(
    eventId: Int,
    creationTimestamp: Long,
    eventVersion: Int,
    private val dataHolder: DataHolder,
    sdkSessionId: String,
    connectionType: String,
    userSessionId: String,
    background: Boolean
) : BaseEvent(eventId, creationTimestamp, eventVersion, sdkSessionId, connectionType, userSessionId, background) {

    override fun toMap(): Map<String, Any?> = mapOf(
        "connection_type" to connectionType,
        "sdk_session_id" to sdkSessionId,
        "sdk_init_timestamp" to dataHolder.sdkInitTimestamp.takeIf { it > 0L },
        "event_version" to eventVersion,
        "event_creation_timestamp" to creationTimestamp,
        "event_id" to eventId,
        "user_session_id" to userSessionId,
        "background" to background
    )
}
