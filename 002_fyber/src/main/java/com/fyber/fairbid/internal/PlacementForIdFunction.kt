/*
 * Adapts a PlacementsHandler into a function value: invoking it with an id returns that handler's
 * getPlacementForId result, which may be null.
 */
package com.fyber.fairbid.internal

import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import kotlin.jvm.internal.FunctionReferenceImpl

class PlacementForIdFunction(handler: PlacementsHandler) :
    FunctionReferenceImpl(
        1,
        handler,
        PlacementsHandler::class.java,
        "getPlacementForId",
        "getPlacementForId(I)Lcom/fyber/fairbid/sdk/placements/Placement;",
        0
    ), (Int) -> Placement? {
    override fun invoke(id: Int): Placement? {
        // receiver is the handler passed to the superclass constructor, so this cast holds.
        return (receiver as PlacementsHandler).getPlacementForId(id)
    }
}
