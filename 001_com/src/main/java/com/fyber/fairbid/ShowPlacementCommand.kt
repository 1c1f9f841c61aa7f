/*
 * Carries the id of a placement to show, as a SHOW-type SDK event.
 */
package com.fyber.fairbid

/**
 * Commands Fairbid to show the specified placement
 */
class ShowPlacementCommand(private val placementId: String) : SdkEvent(EventType.SHOW) {
    override fun getPlacementId(): String {
        return placementId
    }
}
