/*
 * Forwards interstitial callbacks to a placement details fragment, acting only when the callback's
 * placement id matches the fragment's test suite placement. Availability loads impression data,
 * and unavailability schedules a no-fill summary. A request start shows the request status, and
 * hiding resets the placement status. Show, show failure and click callbacks are ignored.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.interstitial.InterstitialListener

class InterstitialListenerAdapter(val interstitialAd: FullScreenPlacementDetailsFragment): InterstitialListener {

    override fun onAvailable(placementId: String) {
        // The cast gives access to testSuitePlacement. Its string id is compared with the
        // callback's id, so callbacks for other placements are dropped.
        if ((interstitialAd as PlacementDetailsFragment).testSuitePlacement.idString == placementId) {
            interstitialAd.loadImpressionData()
        }
    }

    override fun onUnavailable(placementId: String) {
        if ((interstitialAd as PlacementDetailsFragment).testSuitePlacement.idString == placementId) {
            interstitialAd.scheduleNoFillSummary()
        }
    }

    override fun onRequestStart(placementId: String, requestId: String) {
        if ((interstitialAd as PlacementDetailsFragment).testSuitePlacement.idString == placementId) {
            interstitialAd.showPlacementRequestStatus()
        }
    }

    override fun onShow(placementId: String, impressionData: ImpressionData) {}

    override fun onShowFailure(placementId: String, impressionData: ImpressionData) {}

    override fun onClick(placementId: String) {}

    override fun onHide(placementId: String) {
        if ((interstitialAd as PlacementDetailsFragment).testSuitePlacement.idString == placementId) {
            interstitialAd.resetPlacementStatus()
        }
    }
}
