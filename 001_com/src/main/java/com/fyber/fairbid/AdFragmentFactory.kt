/*
 * Creates a banner placement details fragment with its arguments bundle already filled in.
 */
package com.fyber.fairbid

import android.os.Bundle

internal object AdFragmentFactory {

    fun newInstance(
        placementName: String,
        adUnitId: String?,
        isX2: Boolean
    ): BannerPlacementDetailsFragment {
        val fragment = BannerPlacementDetailsFragment()
        val args = Bundle()
        args.putString("PLACEMENT_NAME", placementName)
        // When adUnitId is null the AD_UNIT_ID key is left out, rather than stored as null.
        if (adUnitId != null) {
            args.putString("AD_UNIT_ID", adUnitId)
        }
        // The isX2 flag is stored under the IS_MREC key.
        args.putBoolean("IS_MREC", isX2)
        fragment.arguments = args
        return fragment
    }
}
