package com.fyber

import com.facebook.ads.AdSettings
import com.facebook.ads.BidderTokenProvider
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.user.UserInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The Meta adapter: interstitial, rewarded and banner requested and shown through the public API
 * and the Audience Network stand-in, a no-fill placement unavailable, its bidder token in the
 * auction's programmatic bids, and the US privacy string's opt-in reaching the SDK's data
 * processing options; AppLovin configured without its SDK key fails to start.
 */
@RunWith(RobolectricTestRunner::class)
class MetaAdapterTest {
    @Test
    fun interstitialRewardedAndBannerAreShownANoFillIsUnavailableAndTheBidderTokenIsBid() {
        val harness = StartHarness(
            listOf(
                "3001:interstitial:meta=111_int", "3002:rewarded:meta=111_rw", "3003:banner:meta=111_banner",
                "3004:interstitial:meta=111_nofill", "3005:rewarded:meta=111_bid=pmn"
            ),
            // AppLovin without its SDK key fails its start.
            listOf("meta", "applovin")
        )
        val context = RuntimeEnvironment.getApplication()
        UserInfo.setIabUsPrivacyString("1YYN", context)
        val activity = harness.start()
        harness.await {
            "started" in it && "network started Meta" in it && it.any { line -> line.startsWith("network failed AppLovin") }
        }
        assertArrayEquals(arrayOf("LDU"), AdSettings.getDataProcessingOptions())
        listenToAll(harness.reported)

        harness.showFullscreen(activity, "3001", "Meta")
        harness.showFullscreen(activity, "3002", "Meta", rewarded = true)
        harness.showBanner(activity, "3003", "Meta")
        Interstitial.request("3004")
        harness.await { "unavailable 3004" in it }

        Rewarded.request("3005")
        harness.await { "unavailable 3005" in it }
        val token = BidderTokenProvider.getBidderToken(context)
        assertTrue(harness.server.requests().any { it.startsWith("pmn_bids") && token in it })
    }
}
