package com.fyber

import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.ads.rewarded.RewardedListener
import com.fyber.fairbid.mediation.adapter.AdapterScanner
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The 3.54.0 Tapjoy adapter, added where the program takes adapters outside its built-in list
 * (AdapterScanner.additionalAdapters), started from the served configuration and then filling
 * and showing interstitial and rewarded ads through the Tapjoy stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class TapjoyAdapterTest {
    @Test
    fun tapjoyStartsFromTheConfigurationAndShowsInterstitialAndRewardedAds() {
        AdapterScanner.additionalAdapters += "com.fyber.fairbid.sdk.mediation.adapter.TapjoyAdapter" to "Tapjoy"
        val harness = StartHarness(
            listOf(
                "3001:interstitial:tapjoy=tj-interstitial",
                "3002:rewarded:tapjoy=tj-rewarded",
                "3003:interstitial:tapjoy=tj-nofill"
            ),
            listOf("tapjoy:sdk_key=tapjoy-key")
        )
        val activity = harness.start()
        harness.await { "started" in it && it.any { line -> line.startsWith("network started Tapjoy") } }
        val reported = harness.reported
        Interstitial.setInterstitialListener(object : InterstitialListener {
            override fun onShow(placementId: String, impressionData: ImpressionData) {
                reported += "show $placementId ${impressionData.networkInstanceId}"
            }
            override fun onClick(placementId: String) { reported += "click $placementId" }
            override fun onHide(placementId: String) { reported += "hide $placementId" }
            override fun onShowFailure(placementId: String, impressionData: ImpressionData) {}
            override fun onAvailable(placementId: String) { reported += "available $placementId" }
            override fun onUnavailable(placementId: String) { reported += "unavailable $placementId" }
            override fun onRequestStart(placementId: String, requestId: String) {}
        })
        Rewarded.setRewardedListener(object : RewardedListener {
            override fun onShow(placementId: String, impressionData: ImpressionData) {
                reported += "show $placementId ${impressionData.networkInstanceId}"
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

        Interstitial.request("3001")
        Interstitial.request("3003")
        harness.await { "available 3001" in it && "unavailable 3003" in it }
        Interstitial.show("3001", activity)
        harness.await { "hide 3001" in it }
        assertTrue(reported.contains("show 3001 tj-interstitial"))
        assertTrue(reported.indexOf("click 3001") > reported.indexOf("show 3001 tj-interstitial"))

        Rewarded.request("3002")
        harness.await { "available 3002" in it }
        Rewarded.show("3002", activity)
        harness.await { "completion 3002 true" in it && "hide 3002" in it }
        assertTrue(reported.contains("show 3002 tj-rewarded"))
    }
}
