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

/**
 * The app's part of a network adapter test: starts the SDK against the stand-in server with one
 * network's placements, and has each listener of the public API record what it is told as
 * "<call> <placement> [<network>]".
 */
internal fun startWithNetwork(network: String, vararg placements: String): Pair<StartHarness, Activity> {
    val harness = StartHarness(placements.toList(), listOf(network))
    val activity = harness.start()
    harness.await { "started" in it }
    val reported = harness.reported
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
    return harness to activity
}

/**
 * Requests and shows an interstitial (or, with rewarded, a rewarded ad) and awaits its show and
 * close, and its click where the network reports clicks.
 */
internal fun StartHarness.showFullscreen(
    activity: Activity, placementId: String, demandSource: String, rewarded: Boolean = false, clicks: Boolean = true
) {
    if (rewarded) Rewarded.request(placementId) else Interstitial.request(placementId)
    await { "available $placementId" in it }
    if (rewarded) Rewarded.show(placementId, activity) else Interstitial.show(placementId, activity)
    await {
        "show $placementId $demandSource" in it && "hide $placementId" in it &&
            (!clicks || "click $placementId" in it) && (!rewarded || "completion $placementId true" in it)
    }
}

/** Shows a banner in the activity and awaits its load, show and click. */
internal fun StartHarness.showBanner(activity: Activity, placementId: String, demandSource: String) {
    Banner.show(placementId, activity)
    await { "load $placementId" in it && "show $placementId $demandSource" in it && "click $placementId" in it }
}
