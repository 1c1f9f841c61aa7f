/*
 * Updates a test-suite banner placement details screen from banner callbacks and ignores callbacks
 * whose placement id differs from the fragment's placement. On show, it queues an impression
 * runnable, swaps the spinner for the banner space, and enables destroy while disabling show. When
 * the fragment's IS_MREC argument is set, it also reveals the MREC overlay. A request start shows
 * the request status and hides the no-fill view. An error resets the UI, load only logs, and click
 * does nothing.
 */
package com.fyber.fairbid

import android.view.View
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.sdk.R

class TestSuiteBannerListener(val fragment: BannerPlacementDetailsFragment) : BannerListener {

    override fun onShow(placementId: String, impressionData: ImpressionData) {
        Logger.debug("TS - onShow: $placementId")
        if (fragment.testSuitePlacement.placementId == placementId) {
            TestSuitePlacementFragment.runDelayed(ImpressionEventRunnable(
                fragment,
                impressionData
            ))
            fragment.progressSpinnerPlacementShow.visibility = View.GONE
            fragment.bannerSpacePlaceHolderView.visibility = View.VISIBLE
            fragment.destroyPlacementButton.run {
                isEnabled = true
                setBackgroundResource(R.drawable.fb_ts_button_background_default)
            }

            fragment.showPlacementButton.run {
                isEnabled = false
                setBackgroundResource(R.drawable.fb_ts_button_background_disabled)
            }

            // Bundle.getBoolean returns false for a missing key, so the overlay appears only when
            // IS_MREC was explicitly set to true.
            if (fragment.arguments.getBoolean("IS_MREC")) {
                fragment.mrecOverlay.visibility = View.VISIBLE
            }
        }
    }

    override fun onLoad(placementId: String) {
        Logger.debug("TS - onLoad: $placementId")
    }

    override fun onClick(placementId: String) {}

    override fun onRequestStart(placementId: String, requestId: String) {
        if (fragment.testSuitePlacement.placementId == placementId) {
            fragment.placementRequestStatus.container.visibility = View.VISIBLE
            fragment.auctionNoFillContainer.visibility = View.GONE
        }
    }

    override fun onError(placementId: String, error: BannerError) {
        if (fragment.testSuitePlacement.placementId == placementId) fragment.resetUi()
    }
}
