/*
 * Forwards interstitial events to the delegate fragment only when the event's placement id matches
 * the fragment's test-suite placement. On a match, request start shows a requesting state,
 * availability shows impression data, unavailability returns to idle, and hide resets the views.
 * Show, show-failure and click events are ignored.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.interstitial.InterstitialListener

import java.util.concurrent.ExecutionException

class PlacementFilteringListener(
    private val delegate: PlacementDetailsFragment
) : InterstitialListener {

    override fun onShow(placementId: String, impressionData: ImpressionData) {
        /* no-op */
    }

    override fun onHide(placementId: String) {
        // Each handler casts the delegate to TestSuitePlacementFragment, so a delegate of another
        // type throws ClassCastException.
        if ((delegate as TestSuitePlacementFragment).testSuitePlacement.id == placementId) {
            delegate.resetViews()
        }
    }

    override fun onShowFailure(placementId: String, impressionData: ImpressionData) {}
    override fun onClick(placementId: String) {}
    override fun onRequestStart(placementId: String, requestId: String) {
        if ((delegate as TestSuitePlacementFragment).testSuitePlacement.id == placementId) {
            delegate.showRequestingState()
        }
    }

    override fun onAvailable(placementId: String) {
        if ((delegate as TestSuitePlacementFragment).testSuitePlacement.id == placementId) {
            try {
                val impressionData = delegate.impressionData!!
                delegate.showImpressionData(impressionData)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            } catch (e: ExecutionException) {
                e.printStackTrace()
            }
        }
    }

    override fun onUnavailable(placementId: String) {
        if ((delegate as TestSuitePlacementFragment).testSuitePlacement.id == placementId) {
            delegate.showIdleState()
        }
    }

}
