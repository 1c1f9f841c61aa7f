/*
 * Forwards rewarded ad events to a placement details fragment, but only those for the fragment's
 * own placement. Show, completion, click and show-failure events are ignored.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.rewarded.RewardedListener

internal class RewardedPlacementListener(
    private val controller: FullScreenPlacementDetailsFragment
) : RewardedListener {

    override fun onShow(placementId: String, impressionData: ImpressionData) = Unit

    override fun onCompletion(placementId: String, isSuccessful: Boolean) = Unit

    override fun onClick(placementId: String) = Unit

    override fun onHide(placementId: String) {
        // Each handler acts only when the event's placement id equals the fragment's placement id
        // string; events for other placements are dropped.
        if (controller.testSuitePlacement.idString == placementId) {
            controller.resetPlacementStatus()
        }
    }

    override fun onShowFailure(placementId: String, impressionData: ImpressionData) = Unit

    override fun onAvailable(placementId: String) {
        if (controller.testSuitePlacement.idString == placementId) {
            // On availability the fragment loads the impression data.
            controller.loadImpressionData()
        }
    }

    override fun onUnavailable(placementId: String) {
        if (controller.testSuitePlacement.idString == placementId) {
            // When no ad is available, the fragment schedules its no-fill summary.
            controller.scheduleNoFillSummary()
        }
    }

    override fun onRequestStart(placementId: String, requestId: String) {
        if (controller.testSuitePlacement.idString == placementId) {
            // At request start, the fragment shows the request status for the placement.
            controller.showPlacementRequestStatus()
        }
    }
}
