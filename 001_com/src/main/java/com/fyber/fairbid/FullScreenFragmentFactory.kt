/*
 * Creates a full-screen (interstitial or rewarded) placement details fragment with its arguments
 * bundle filled in: the placement name, and the ad unit id when one is given.
 */
package com.fyber.fairbid

import android.os.Bundle

object FullScreenFragmentFactory {

    @JvmStatic
    fun newInstance(placementName: String, adUnitId: String? = null): FullScreenPlacementDetailsFragment {
        return FullScreenPlacementDetailsFragment().apply {
            arguments = Bundle().apply {
                putString("PLACEMENT_NAME", placementName)
                adUnitId?.let { putString("AD_UNIT_ID", it) }
            }
        }
    }
}
