/*
 * Picks the test-suite details fragment for a placement by its ad type, with banner, the full-screen
 * types (interstitial and rewarded) and all other types (native) each going to their own factory. Each factory gets the placement name and the ad
 * unit's id string, which is null when no ad unit is given. Banner creation also passes
 * placement.isMrec.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants

object AdUnitFactory {
    @JvmStatic
    fun createAdUnit(placement: TestSuitePlacement, adUnit: TestSuiteAdUnit?): PlacementDetailsFragment =
        when (placement.adType) {
            Constants.AdType.BANNER -> {
                val instanceCounter = BannerPlacementDetailsFragment.instanceCounter
                AdFragmentFactory.newInstance(placement.name, adUnit?.idString, placement.isMrec)
            }

            Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED -> {
                val instanceCounter = FullScreenPlacementDetailsFragment.instanceCounter
                FullScreenFragmentFactory.newInstance(placement.name, adUnit?.idString)
            }

            else -> {
                val instanceCount = PlacementDetailsFragment2.instanceCount
                AdFragmentFactory2.newInstance(placement.name, adUnit?.idString)
            }
        }
}
