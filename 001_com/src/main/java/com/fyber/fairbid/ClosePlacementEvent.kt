/*
 * A placement event of type CLOSE that carries the closed placement's ID.
 */
package com.fyber.fairbid

class ClosePlacementEvent(override val placementId: String) : PlacementEvent(PlacementEventType.CLOSE)
