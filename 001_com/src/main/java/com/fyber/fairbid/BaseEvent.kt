/*
 * The header every analytics event starts with: the event id and version, when it was created,
 * the SDK and user session ids, the connection type and whether the app was in the background.
 * Each SDK module turns it into the map it sends.
 */
package com.fyber.fairbid

abstract class BaseEvent(
    val eventId: Int,
    val creationTimestamp: Long,
    val eventVersion: Int,
    val sdkSessionId: String,
    val connectionType: String,
    val userSessionId: String,
    val background: Boolean
) {
    abstract fun toMap(): Map<String, Any?>
}
