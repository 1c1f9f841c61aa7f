/*
 * Builds placeholder impression data for a placement type, with zero impressions, a null placement
 * id and request id "0".
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.PlacementType

internal abstract class ImpressionDataFactory2 {
    companion object {
        fun create(placementType: PlacementType): ImpressionDataImpl {
            return ImpressionDataImpl(placementType, 0, null, "0")
        }
    }
}
