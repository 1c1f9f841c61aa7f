/*
 * Updates a test suite placement screen from rewarded ad events, acting only when the event's
 * placement id matches the screen's placement. A request switches the screen to a requesting
 * state, and availability shows the impression data. Unavailability shows the idle state, and
 * hiding resets the views. Show, click, show failure and completion events are ignored.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.rewarded.RewardedListener
import java.util.concurrent.ExecutionException

class RewardedEventRelay(private val rewardedAd: PlacementDetailsFragment) : RewardedListener {
    override fun onShow(placementId: String, impressionData: ImpressionData) {}

    override fun onClick(placementId: String) {}

    override fun onHide(placementId: String) {
        // The fragment must be a TestSuitePlacementFragment or this cast throws; the same cast
        // recurs in each handler that acts.
        val testSuitePlacement = (rewardedAd as TestSuitePlacementFragment).testSuitePlacement
        if (testSuitePlacement.id == placementId) {
            rewardedAd.resetViews()
        }
    }

    override fun onShowFailure(placementId: String, impressionData: ImpressionData) {}

    override fun onAvailable(placementId: String) {
        val testSuitePlacement = (rewardedAd as TestSuitePlacementFragment).testSuitePlacement
        if (testSuitePlacement.id == placementId) {
            try {
                // A null impressionData throws at the !! before the call. Only interruption and
                // execution failures are caught, and they are just printed.
                rewardedAd.showImpressionData(rewardedAd.impressionData!!)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            } catch (e: ExecutionException) {
                e.printStackTrace()
            }
        }
    }

    override fun onUnavailable(placementId: String) {
        val testSuitePlacement = (rewardedAd as TestSuitePlacementFragment).testSuitePlacement
        if (testSuitePlacement.id == placementId) {
            rewardedAd.showIdleState()
        }
    }

    override fun onCompletion(placementId: String, completed: Boolean) {}

    override fun onRequestStart(placementId: String, requestId: String) {
        val testSuitePlacement = (rewardedAd as TestSuitePlacementFragment).testSuitePlacement
        if (testSuitePlacement.id == placementId) {
            rewardedAd.showRequestingState()
        }
    }

}
