/*
 * Analytics event for an SDK session that turns its fields into a flat key-value map. The SDK init
 * timestamp is not a constructor field; it comes from the analytics data holder.
 */
package com.fyber.fairbid

internal class SdkSessionEvent(
    eventId: Int,
    creationTimestamp: Long,
    version: Int,
    private val dataHolder: AnalyticsDataHolder,
    sdkSessionId: String,
    connectionType: String,
    userSessionId: String,
    background: Boolean,
) : AnalyticsEvent(
    eventId,
    creationTimestamp,
    version,
    sdkSessionId,
    connectionType,
    userSessionId,
    background
) {
    /**
     * The init timestamp is read from dataHolder on every call rather than captured at
     * construction, so two calls can return different values for that key.
     */
    override fun toMap() =
        mapOf(
            "connection_type" to connectionType,
            "sdk_session_id" to sdkSessionId,
            "sdk_init_timestamp" to dataHolder.sdkInitTimestamp(),
            "event_version" to version,
            "event_creation_timestamp" to creationTimestamp,
            "event_id" to eventId,
            "user_session_id" to userSessionId,
            "background" to background,
        )
}
