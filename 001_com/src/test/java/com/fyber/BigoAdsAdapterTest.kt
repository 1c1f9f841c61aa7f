/*
 * Runs the Bigo Ads adapter through a full start, with consent set before it. It then checks the
 * consents the SDK holds and requests three fullscreen placements, one of them a no-fill. It shows
 * the filled ones and a banner, and checks that the auction request carried the adapter's bidder
 * token. The GDPR change after start is asserted without any wait, so the adapter must pass it to
 * the SDK synchronously.
 */
package com.fyber

import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.user.UserInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sg.bigo.ads.BigoAdSdk
import sg.bigo.ads.ConsentOptions

/**
 * The Bigo Ads adapter after FairBid.start, through the Bigo stand-in: interstitial, rewarded and
 * banner, its bidder token in the auction, and the GDPR and CCPA consents handed to the SDK.
 */
@RunWith(RobolectricTestRunner::class)
class BigoAdsAdapterTest {
    @Test
    fun eachAdTypeIsFetchedAndShownTheBidderTokenReachesTheAuctionAndConsentsReachTheSdk() {
        val harness = StartHarness(
            listOf(
                "3001:interstitial:bigoads=int-slot,bigoads=int-bid=pmn", "3002:rewarded:bigoads=rew-slot",
                "3003:banner:bigoads=banner-slot", "3005:rewarded:bigoads=rew-nofill"
            ),
            listOf("bigoads")
        )
        val app = RuntimeEnvironment.getApplication()
        UserInfo.setGdprConsent(true, app)
        UserInfo.setIabUsPrivacyString("1YYN", app)
        val activity = harness.start()
        harness.await { "started" in it && "network started Bigo Ads" in it }
        assertEquals(true, BigoAdSdk.consent(ConsentOptions.GDPR))
        // The "1YYN" privacy string set before start leaves the SDK's CCPA consent false, as
        // asserted.
        assertEquals(false, BigoAdSdk.consent(ConsentOptions.CCPA))
        UserInfo.setGdprConsent(false, app)
        assertEquals(false, BigoAdSdk.consent(ConsentOptions.GDPR))
        val reported = harness.reported
        listenToAll(reported)

        Interstitial.request("3001")
        Rewarded.request("3002")
        Rewarded.request("3005")
        harness.await { "available 3001" in it && "available 3002" in it && "unavailable 3005" in it }
        // The logged pmn_bids auction body must contain the bidder token string.
        assertTrue(harness.server.requests().any { it.startsWith("pmn_bids") && "bigo-bidder-token:12345-bigoads" in it })
        Interstitial.show("3001", activity)
        harness.await { "hide 3001" in it }
        Rewarded.show("3002", activity)
        // The rewarded ad reports a rewarded completion as well as its hide.
        harness.await { "hide 3002" in it && "completion 3002 true" in it }
        harness.showBanner(activity, "3003", "Bigo Ads")
        harness.await { "show 3001 Bigo Ads" in it && "show 3002 Bigo Ads" in it }
        // By the time both show lines are in, each fullscreen ad must also have reported a click.
        listOf("click 3001", "click 3002").forEach { assertTrue(it, reported.contains(it)) }
    }
}
