/*
 * Carries the id of a placement to show, as a SHOW-type placement event.
 */
package com.fyber.fairbid

/**
 * Commands Fairbid to show the specified placement
 */
class ShowPlacementCommand(override val placementId: String) : PlacementEvent(PlacementEventType.SHOW)
