/*
 * Drives interstitial and rewarded placements end to end after a start whose only network is Unity
 * Ads. Every listener callback is recorded as a line in the harness's list, and each test waits on
 * those lines. startWithUnityAds serves three placements: a capped interstitial, a rewarded one
 * and an interstitial that gets no fill. It starts the SDK and hands back the harness and its
 * activity once "started" is reported. describe flattens impression data so that a whole show can
 * be matched as one line, e.g. "show 1001 Unity Ads 2.0 INTERSTITIAL Interstitial_Android".
 */
package com.fyber

import android.app.Activity
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.LossNotificationReason
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.ads.rewarded.RewardedListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The host's part: the stand-in server with Unity Ads placements and the started SDK. */
private fun startWithUnityAds(): Pair<StartHarness, Activity> {
    // Each placement reads as id, ad type, then network=instance. The 1/3600 on 1001 is the
    // one-ad-an-hour cap the first test runs into. The network entry gives Unity Ads its game_id.
    val harness = StartHarness(
        listOf(
            "1001:interstitial:unityads=Interstitial_Android:1/3600",
            "1002:rewarded:unityads=Rewarded_Android",
            "1004:interstitial:unityads=Interstitial_nofill"
        ),
        listOf("unityads:game_id=1234567")
    )
    val activity = harness.start()
    // Returning only after "started" lets every test request at once.
    harness.await { "started" in it }
    return harness to activity
}

/**
 * The field order fixes the expected lines: demand source, net payout, placement type, then
 * network instance id.
 */
private fun describe(data: ImpressionData) =
    "${data.demandSource} ${data.netPayout} ${data.placementType} ${data.networkInstanceId}"

/**
 * Each callback becomes a line in the form "event placementId", which the awaits and assertions
 * search for. onRequestStart drops the request id so that requests can be counted per placement.
 */
private fun recordingInterstitialListener(reported: MutableList<String>) = object : InterstitialListener {
    override fun onShow(placementId: String, impressionData: ImpressionData) {
        reported += "show $placementId ${describe(impressionData)}"
    }
    override fun onClick(placementId: String) { reported += "click $placementId" }
    override fun onHide(placementId: String) { reported += "hide $placementId" }
    override fun onShowFailure(placementId: String, impressionData: ImpressionData) {
        reported += "show failure $placementId"
    }
    override fun onAvailable(placementId: String) { reported += "available $placementId" }
    override fun onUnavailable(placementId: String) { reported += "unavailable $placementId" }
    override fun onRequestStart(placementId: String, requestId: String) { reported += "request $placementId" }
}

/**
 * Interstitial and rewarded ads after FairBid.start, through the waterfall to the Unity Ads
 * adapter and its stand-in, as an app calls them. The SDK is one instance per process, so each
 * class here runs in a JVM of its own.
 */
@RunWith(RobolectricTestRunner::class)
class FullscreenAdsTest {
    @Test
    fun interstitialIsShownWithItsImpressionDataThenCappedAndItsLossReported() {
        val (harness, activity) = startWithUnityAds()
        val reported = harness.reported
        Interstitial.setInterstitialListener(recordingInterstitialListener(reported))
        // No request but the app's, so the one after the show meets the frequency limit.
        Interstitial.disableAutoRequesting("1001")
        Interstitial.request("1001")
        harness.await { "available 1001" in it }
        assertTrue(Interstitial.isAvailable("1001"))
        // The impression data can already be read while the ad is only loaded, before any show.
        assertEquals("Unity Ads", Interstitial.getImpressionData("1001").demandSource)
        // The variant id is the ad unit's.
        assertEquals("1001", Interstitial.getImpressionData("1001").variantId)
        // The loss is only reported: the ad stays loaded, and the show below still goes ahead with
        // it.
        Interstitial.notifyLoss("1001", LossNotificationReason.LostOnPrice)

        Interstitial.show("1001", activity)
        // Hide is the last line waited for, and the show and click lines are checked only after
        // it.
        harness.await { "hide 1001" in it }
        val shown = "show 1001 Unity Ads 2.0 INTERSTITIAL Interstitial_Android"
        assertTrue(reported.contains(shown))
        // The click must come after the show in the recorded order, not merely be present.
        assertTrue(reported.indexOf("click 1001") > reported.indexOf(shown))
        // One completed show brings the impression depth to 1.
        assertEquals(1, Interstitial.getImpressionDepth())
        assertTrue(harness.server.requests().contains("event 2390"))

        // One ad an hour: the next request is refused before it starts.
        Interstitial.request("1001")
        harness.await { "unavailable 1001" in it }
        // Exactly one "request 1001" line shows that the capped request ended in unavailable
        // without starting a new request.
        assertEquals(1, reported.count { it == "request 1001" })
    }
}

@RunWith(RobolectricTestRunner::class)
class RewardedAdTest {
    @Test
    fun rewardedReportsTheRewardAfterItsShow() {
        val (harness, activity) = startWithUnityAds()
        val reported = harness.reported
        // onCompletion records its flag, so the wait below needs userRewarded to be true, not just
        // a completion.
        Rewarded.setRewardedListener(object : RewardedListener {
            override fun onShow(placementId: String, impressionData: ImpressionData) {
                reported += "show $placementId ${describe(impressionData)}"
            }
            override fun onClick(placementId: String) {}
            override fun onHide(placementId: String) { reported += "hide $placementId" }
            override fun onShowFailure(placementId: String, impressionData: ImpressionData) {}
            override fun onAvailable(placementId: String) { reported += "available $placementId" }
            override fun onUnavailable(placementId: String) {}
            override fun onCompletion(placementId: String, userRewarded: Boolean) {
                reported += "completion $placementId $userRewarded"
            }
            override fun onRequestStart(placementId: String, requestId: String) {}
        })
        Rewarded.request("1002")
        harness.await { "available 1002" in it }
        Rewarded.show("1002", activity)
        // All three lines must be present; their order is not checked here.
        harness.await {
            "completion 1002 true" in it && "hide 1002" in it && "show 1002 Unity Ads 2.0 REWARDED Rewarded_Android" in it
        }
        assertEquals(1, Rewarded.getImpressionDepth())
    }
}

@RunWith(RobolectricTestRunner::class)
class FullscreenAdFailuresTest {
    @Test
    fun noFillIsUnavailableItsShowFailsItIsRetriedAndAnIdThatIsNoNumberIsRefused() {
        val (harness, activity) = startWithUnityAds()
        val reported = harness.reported
        Interstitial.setInterstitialListener(recordingInterstitialListener(reported))
        // The nofill instance loads nothing, so the request ends in unavailable and isAvailable
        // stays false.
        Interstitial.request("1004")
        harness.await { "unavailable 1004" in it }
        assertFalse(Interstitial.isAvailable("1004"))
        // Showing a placement with nothing loaded reports a show failure through the listener.
        Interstitial.show("1004", activity)
        harness.await { "show failure 1004" in it }

        // A placement id that is not a number gets no callback at all, so no recorded line ends
        // with "first".
        Interstitial.request("first")
        assertFalse(Interstitial.isAvailable("first"))
        assertFalse(reported.any { it.endsWith("first") })
        // Neither the failed show nor the refused request counts as an impression, so the depth
        // stays 0.
        assertEquals(0, Interstitial.getImpressionDepth())

        // Auto-requesting asks for the failed placement again.
        harness.await { it.count { line -> line == "request 1004" } == 2 }
    }
}
