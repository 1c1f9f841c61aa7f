/*
 * Runs interstitial and rewarded requests in which a Unity Ads waterfall fill competes with an
 * exchange answer. The test server's fields set that answer: bid, empty markup, answer delay and
 * fill lifetime. startWithExchange starts a harness with four placements and installs listeners
 * that record each callback with its demand source and net payout. Each test changes the server
 * fields between requests, so the order of requests together with the server settings decides
 * which source each assertion expects. The server's request log is then read back for events, the
 * completion body and the impression and click pings.
 */
package com.fyber

import android.app.Activity
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.ads.rewarded.RewardedListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Records interstitial and rewarded callbacks as "show 1009 Marketplace 2.01" and the like. */
private fun listen(reported: MutableList<String>) {
    // Interstitial lines record show with source and payout, click, hide, available and
    // unavailable; show failures and request starts are ignored.
    Interstitial.setInterstitialListener(object : InterstitialListener {
        override fun onShow(placementId: String, impressionData: ImpressionData) {
            reported += "show $placementId ${impressionData.demandSource} ${impressionData.netPayout}"
        }
        override fun onClick(placementId: String) { reported += "click $placementId" }
        override fun onHide(placementId: String) { reported += "hide $placementId" }
        override fun onShowFailure(placementId: String, impressionData: ImpressionData) {}
        override fun onAvailable(placementId: String) { reported += "available $placementId" }
        override fun onUnavailable(placementId: String) { reported += "unavailable $placementId" }
        override fun onRequestStart(placementId: String, requestId: String) {}
    })
    // Rewarded lines record no clicks or unavailable callbacks, but add completion with its reward
    // flag.
    Rewarded.setRewardedListener(object : RewardedListener {
        override fun onShow(placementId: String, impressionData: ImpressionData) {
            reported += "show $placementId ${impressionData.demandSource} ${impressionData.netPayout}"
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
}

/**
 * Placement 1012 points at a no-fill entry, so only the exchange can fill it; the other three
 * point at filling Unity Ads entries.
 */
private fun startWithExchange(): StartHarness {
    val harness = StartHarness(
        listOf(
            "1009:interstitial:unityads=Interstitial_Exchange", "1010:rewarded:unityads=Rewarded_Exchange",
            "1011:interstitial:unityads=Interstitial_Late", "1012:interstitial:unityads=Interstitial_nofill"
        ),
        listOf("unityads:game_id=1234567")
    )
    harness.start()
    harness.await { "started" in it }
    // Listeners are set only after "started", so the recorded lines hold only callbacks from later
    // requests.
    listen(harness.reported)
    return harness
}

/**
 * The waterfall and the exchange auction behind every request: the stand-in exchange bids what
 * the server is set to, against the waterfall's best fill (Unity Ads, 2.00).
 */
@RunWith(RobolectricTestRunner::class)
class ExchangeAuctionTest {
    @Test
    fun theExchangeWinsAboveTheWaterfallItsAdIsShownThroughTheMarketplaceAndPingedAndItsFillExpires() {
        val harness = startWithExchange()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        harness.server.exchangeBid = 3.0
        // The exchange's fills stay valid for three seconds.
        harness.server.sessionTimeoutMillis = 3000
        // The exchange's is the only fill: the waterfall has none.
        Interstitial.disableAutoRequesting("1012")
        Interstitial.request("1012")
        harness.await { "available 1012" in it }
        assertEquals("Marketplace", Interstitial.getImpressionData("1012").demandSource)
        assertTrue(Interstitial.isAvailable("1012"))
        // Sleeping past the three-second lifetime makes the fill expire. With auto-requesting
        // disabled above, nothing refills 1012, so isAvailable turns false and the server logs
        // event 2399.
        Thread.sleep(4000)
        assertFalse(Interstitial.isAvailable("1012"))
        assertTrue(harness.server.requests().contains("event 2399"))

        Rewarded.request("1010")
        harness.await { "available 1010" in it }
        Rewarded.show("1010", activity)
        // The win over the 3.0 bid reports a net payout of 2.01.
        harness.await { "completion 1010 true" in it && "show 1010 Marketplace 2.01" in it }
        harness.await { harness.server.requests().any { line -> line.startsWith("completion ") } }
        // The completion's hash is a SHA-512 digest: 128 hex digits.
        val completion = harness.server.requests().first { it.startsWith("completion ") }.removePrefix("completion ")
        assertEquals(128, JSONObject(completion).getString("hash_value").length)
        // Pings carry the placement in their query, so this filter keeps only the impression and
        // click calls for 1010.
        val pings = harness.server.requests().filter { "placement=1010" in it }
        assertTrue(pings.any { it.startsWith("GET /impression") })
        assertTrue(pings.any { it.startsWith("GET /click") })
    }
}

@RunWith(RobolectricTestRunner::class)
class ExchangeFallbackTest {
    @Test
    fun aLosingEmptyOrLateExchangeAnswerLeavesTheWaterfallFill() {
        val harness = startWithExchange()
        // 204: the exchange bids nothing, so the waterfall's Unity Ads fill is the one.
        Interstitial.request("1009")
        harness.await { "available 1009" in it }
        assertEquals("Unity Ads", Interstitial.getImpressionData("1009").demandSource)

        // A winning answer without markup is refused.
        harness.server.exchangeBid = 3.0
        harness.server.emptyMarkup = true
        // The bid of 3.0 still wins the auction, but its markup is empty, so the answer is refused
        // and Unity Ads fills 1010.
        Rewarded.request("1010")
        harness.await { "available 1010" in it }
        assertEquals("Unity Ads", Rewarded.getImpressionData("1010").demandSource)

        // An answer later than the ad unit's auction_request_timeout (5 s) is not waited for.
        harness.server.emptyMarkup = false
        // An 8000 ms delay is past the 5 s timeout. The elapsed-time check shows that 1011 was
        // filled without waiting for the answer.
        harness.server.auctionDelayMillis = 8000
        val start = System.currentTimeMillis()
        Interstitial.request("1011")
        harness.await { "available 1011" in it }
        assertTrue(System.currentTimeMillis() - start < 8000)
        assertEquals("Unity Ads", Interstitial.getImpressionData("1011").demandSource)
        // After the fill, event 2243 must also reach the server log.
        harness.await { harness.server.requests().contains("event 2243") }
    }
}
