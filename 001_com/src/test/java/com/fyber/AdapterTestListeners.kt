package com.fyber

import android.app.Activity
import com.fyber.fairbid.ads.Banner
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.ads.rewarded.RewardedListener
import org.junit.Assert.assertTrue

/**
 * The network adapter tests' listeners: each records "<callback> <placement>" (a show also its
 * demand source) in the harness's reports.
 */
internal fun StartHarness.listenToFullscreenAndBanner() {
    val reported = reported
    Interstitial.setInterstitialListener(object : InterstitialListener {
        override fun onShow(placementId: String, impressionData: ImpressionData) {
            reported += "show $placementId ${impressionData.demandSource}"
        }
        override fun onClick(placementId: String) { reported += "click $placementId" }
        override fun onHide(placementId: String) { reported += "hide $placementId" }
        override fun onShowFailure(placementId: String, impressionData: ImpressionData) {
            reported += "show failure $placementId"
        }
        override fun onAvailable(placementId: String) { reported += "available $placementId" }
        override fun onUnavailable(placementId: String) { reported += "unavailable $placementId" }
        override fun onRequestStart(placementId: String, requestId: String) {}
    })
    Rewarded.setRewardedListener(object : RewardedListener {
        override fun onShow(placementId: String, impressionData: ImpressionData) {
            reported += "show $placementId ${impressionData.demandSource}"
        }
        override fun onClick(placementId: String) { reported += "click $placementId" }
        override fun onHide(placementId: String) { reported += "hide $placementId" }
        override fun onShowFailure(placementId: String, impressionData: ImpressionData) {
            reported += "show failure $placementId"
        }
        override fun onAvailable(placementId: String) { reported += "available $placementId" }
        override fun onUnavailable(placementId: String) { reported += "unavailable $placementId" }
        override fun onCompletion(placementId: String, userRewarded: Boolean) {
            reported += "completion $placementId $userRewarded"
        }
        override fun onRequestStart(placementId: String, requestId: String) {}
    })
    Banner.setBannerListener(object : BannerListener {
        override fun onError(placementId: String, error: BannerError) { reported += "error $placementId" }
        override fun onLoad(placementId: String) { reported += "load $placementId" }
        override fun onShow(placementId: String, impressionData: ImpressionData) {
            reported += "show $placementId ${impressionData.demandSource}"
        }
        override fun onClick(placementId: String) { reported += "click $placementId" }
        override fun onRequestStart(placementId: String, requestId: String) {}
    })
}

/** Requests and shows an interstitial, then awaits its show, click and hide from the network. */
internal fun StartHarness.showInterstitial(placementId: String, activity: Activity, network: String) {
    Interstitial.request(placementId)
    await { "available $placementId" in it }
    Interstitial.show(placementId, activity)
    awaitShowClickHide(placementId, network)
}

/** Requests and shows a rewarded ad, then awaits its show, click, reward and hide. */
internal fun StartHarness.showRewarded(placementId: String, activity: Activity, network: String) {
    Rewarded.request(placementId)
    await { "available $placementId" in it }
    Rewarded.show(placementId, activity)
    awaitShowClickHide(placementId, network)
    await { "completion $placementId true" in it }
}

/** Shows a banner in the activity and awaits its load, show and click. */
internal fun StartHarness.showBanner(placementId: String, activity: Activity, network: String) {
    Banner.show(placementId, activity)
    await { "load $placementId" in it && "show $placementId $network" in it && "click $placementId" in it }
}

private fun StartHarness.awaitShowClickHide(placementId: String, network: String) {
    await { "show $placementId $network" in it && "click $placementId" in it && "hide $placementId" in it }
    val shown = reported.indexOf("show $placementId $network")
    assertTrue("$reported", shown >= 0 && reported.indexOf("click $placementId") > shown)
}
