/*
 * Relays banner callbacks to a test-suite placement detail screen, acting only on events whose
 * placement id matches that screen's placement. Show events display the impression data and reveal
 * the MREC overlay when isMrecFragment accepts the screen, while request starts and errors update
 * the screen's status.
 */
package com.fyber.fairbid

import android.view.View
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.internal.Logger

internal class BannerEventListener(
    private val bannerAd: BannerPlacementDetailsFragment
) : BannerListener {

    override fun onShow(placementId: String, impressionData: ImpressionData) {
        Logger.debug("TS - onShow: $placementId")
        val banner = bannerAd.testSuitePlacement
        // Comparing ids keeps callbacks for any other placement from changing this screen.
        if (banner.idString == placementId) {
            bannerAd.showImpression(impressionData)

            if (bannerAd.isMrecFragment())
                bannerAd.mrecOverlay.visibility = View.VISIBLE
        }
    }

    override fun onLoad(placementId: String) {
        Logger.debug("TS - onLoad: $placementId")
    }

    override fun onClick(placementId: String) { }

    override fun onRequestStart(placementId: String, requestId: String) {
        val banner = bannerAd.testSuitePlacement
        if (banner.idString == placementId) {
            bannerAd.showPlacementRequestStatus()
        }
    }

    override fun onError(placementId: String, error: BannerError) {
        val banner = bannerAd.testSuitePlacement
        if (banner.idString == placementId) {
            bannerAd.scheduleNoFillSummary()
        }
    }
}
