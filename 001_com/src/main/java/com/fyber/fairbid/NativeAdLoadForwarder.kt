/*
 * Forwards native ad load events to a placement details screen and ignores any event whose
 * placement id is not the screen's current test-suite placement. A load stores the ad and shows
 * its impression data. A failure schedules a no-fill summary, and a request start shows the
 * request status.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.nativead.NativeAd
import com.fyber.fairbid.ads.nativead.NativeAdError
import com.fyber.fairbid.ads.nativead.NativeAdLoadListener

internal class NativeAdLoadForwarder(
    val controller: PlacementDetailsFragment2
) : NativeAdLoadListener {

    override fun onLoad(placementId: String, nativeAd: NativeAd) {
        if ((controller as PlacementDetailsFragment).testSuitePlacement.idString != placementId) {
            return
        }

        // The ad is stored before showImpression runs, so the controller already holds it during
        // that call.
        controller.nativeAd = nativeAd
        controller.showImpression(nativeAd.impressionData)
    }

    override fun onFailedToLoad(placementId: String, error: NativeAdError) {
        if ((controller as PlacementDetailsFragment).testSuitePlacement.idString != placementId) {
            return
        }

        controller.scheduleNoFillSummary()
    }

    override fun onRequestStart(placementId: String, requestId: String) {
        if ((controller as PlacementDetailsFragment).testSuitePlacement.idString != placementId) {
            return
        }

        controller.showPlacementRequestStatus()
    }
}
