/*
 * Placement event for an offer wall show error, serialized as JSON holding the placement id and
 * the error's string form.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.offerwall.OfferWallError
import org.json.JSONObject

class OfferWallShowErrorEvent(override val placementId: String?, private val error: OfferWallError) : PlacementEvent(
    PlacementEventType.SHOW_ERROR
) {
    /**
     * A null placementId makes JSONObject.put drop the PlacementId key instead of writing a null.
     */
    override fun toJson(): String = JSONObject()
        .put("PlacementId", placementId)
        .put("Error", error.toString())
        .toString()
}
