/*
 * Starts FairBid with the child flag set and five Pangle placements served, then checks the
 * consent Pangle receives, a no-fill, the bidding token in the auction, and that interstitial,
 * rewarded, banner and native ads each show and report their callbacks.
 */
package com.fyber

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.Rewarded
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The Pangle adapter after FairBid.start, through the Pangle stand-in: every ad type it supports,
 * its bidding token in the auction and the child flag handed to the SDK as its consent.
 */
@RunWith(RobolectricTestRunner::class)
class PangleAdapterTest {
    @Test
    fun eachAdTypeIsFetchedAndShownTheBiddingTokenReachesTheAuctionAndAChildGetsNoPersonalizedAds() {
        val harness = StartHarness(
            listOf(
                "2001:interstitial:pangle=int-slot,pangle=int-bid=pmn", "2002:rewarded:pangle=rew-slot",
                "2003:banner:pangle=banner-slot", "2004:native:pangle=native-slot",
                "2005:interstitial:pangle=int-nofill"
            ),
            listOf("pangle")
        )
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        FairBid.configureForAppId("12345").setUserAChild(true).withFairBidListener(harness.listener).start(activity)
        // Waits until Pangle itself has started, not just mediation, because its consent is read
        // right after.
        harness.await { "started" in it && "network started Pangle" in it }
        assertEquals(0, PAGConfig.paConsent())
        val reported = harness.reported
        listenToAll(reported)

        Interstitial.request("2001")
        Rewarded.request("2002")
        // 2005 is expected to end unavailable while 2001 and 2002 fill.
        Interstitial.request("2005")
        harness.await { "available 2001" in it && "available 2002" in it && "unavailable 2005" in it }
        // Only placement 2001 has a pmn entry, so a pmn_bids request holding the Pangle token
        // shows the token reached the auction.
        assertTrue(harness.server.requests().any { it.startsWith("pmn_bids") && "pangle-bid-token:" in it })
        Interstitial.show("2001", activity)
        // Each show waits for its hide before the next one starts.
        harness.await { "hide 2001" in it }
        Rewarded.show("2002", activity)
        harness.await { "hide 2002" in it && "completion 2002 true" in it }
        harness.showBanner(activity, "2003", "Pangle")
        requestAndRenderNative("2004", activity, reported)
        harness.await { "click 2004" in it && "show 2004 Pangle" in it && "show 2001 Pangle" in it && "show 2002 Pangle" in it }
        // The failure message is the missing line itself.
        listOf("click 2001", "native 2004").forEach { assertTrue(it, reported.contains(it)) }
    }
}
