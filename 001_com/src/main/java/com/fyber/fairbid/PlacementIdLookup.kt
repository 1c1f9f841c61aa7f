/*
 * Works as a function object that casts its argument to Number, truncates it to Int and looks the
 * placement up through PlacementsHandler.getPlacementForId.
 */
package com.fyber.fairbid

import com.fyber.fairbid.sdk.placements.PlacementsHandler

internal class PlacementIdLookup(
    private val handler: PlacementsHandler
) : (Any) -> Any? {
    override fun invoke(placementId: Any): Any? =
        (placementId as Number).toInt().let(handler::getPlacementForId)
}
