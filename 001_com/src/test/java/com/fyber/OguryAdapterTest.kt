package com.fyber

import android.app.Activity
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.Rewarded
import com.ogury.sdk.Ogury
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The Ogury adapter after FairBid.start, through the Ogury stand-in: interstitial, rewarded and
 * banner, its bid token in the auction, and the child privacy a disabled advertising id sets;
 * beside it, Mintegral without its credential.
 */
@RunWith(RobolectricTestRunner::class)
class OguryAdapterTest {
    @Test
    fun eachAdTypeIsFetchedAndShownTheBidTokenReachesTheAuctionAndNoAdvertisingIdMeansChildPrivacyAndAMissingKeyFailsAStart() {
        val harness = StartHarness(
            listOf(
                "5001:interstitial:ogury=int-unit,ogury=int-bid=pmn", "5002:rewarded:ogury=rew-unit",
                "5003:banner:ogury=banner-unit", "5005:rewarded:ogury=rew-nofill"
            ),
            // Mintegral without its app key fails its start.
            listOf("ogury:asset_key=OGY-123", "mintegral")
        )
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        FairBid.configureForAppId("12345").disableAdvertisingId().withFairBidListener(harness.listener).start(activity)
        harness.await { "started" in it && "network started Ogury" in it && it.any { line -> "Mintegral" in line } }
        assertTrue(harness.reported.contains("network failed Mintegral: The adapter is missing its configuration"))
        // 2 is the SDK's child-directed treatment.
        assertEquals(2, Ogury.childPrivacy())
        val reported = harness.reported
        listenToAll(reported)

        Interstitial.request("5001")
        Rewarded.request("5002")
        Rewarded.request("5005")
        harness.await { "available 5001" in it && "available 5002" in it && "unavailable 5005" in it }
        assertTrue(harness.server.requests().any { it.startsWith("pmn_bids") && "ogury-bid-token:" in it })
        Interstitial.show("5001", activity)
        harness.await { "hide 5001" in it }
        Rewarded.show("5002", activity)
        harness.await { "hide 5002" in it && "completion 5002 true" in it }
        harness.showBanner(activity, "5003", "Ogury")
        harness.await { "show 5001 Ogury" in it && "show 5002 Ogury" in it }
        listOf("click 5001", "click 5002").forEach { assertTrue(it, reported.contains(it)) }
    }
}
