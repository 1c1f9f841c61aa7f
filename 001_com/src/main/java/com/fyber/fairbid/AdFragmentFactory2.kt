/*
 * Builds a PlacementDetailsFragment2 whose arguments hold the placement name under
 * "PLACEMENT_NAME", plus "AD_UNIT_ID" only when adUnitId is non-null, so readers must handle its
 * absence.
 */
package com.fyber.fairbid

import android.os.Bundle

object AdFragmentFactory2 {

    @JvmStatic
    fun newInstance(placementName: String, adUnitId: String? = null): PlacementDetailsFragment2 {
        return PlacementDetailsFragment2().apply {
            val args = Bundle().apply {
                putString("PLACEMENT_NAME", placementName)
                adUnitId?.let { putString("AD_UNIT_ID", it) }
            }
            arguments = args
        }
    }
}
