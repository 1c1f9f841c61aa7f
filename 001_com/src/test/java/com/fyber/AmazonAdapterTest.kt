package com.fyber

import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.adapters.APSAdapter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Amazon adapter started with the price points the configuration's meta_data gives it: the
 * app's slot loader hands each slot's APS bid to APSAdapter, and interstitial, rewarded and banner
 * are rendered from those bids and shown through the public API and the APS stand-in; a slot
 * whose bid does not render, or whose price point the table lacks, is unavailable. Amazon's fetch runs beside the waterfall and counts
 * when it is done by the waterfall's end, so each waterfall here holds two no-fill Meta entries.
 */
@RunWith(RobolectricTestRunner::class)
class AmazonAdapterTest {
    @Test
    fun bidsOfTheAppsSlotLoaderAreShownAndAFailedRenderOrUnknownPricePointIsUnavailable() {
        val waterfall = "meta=1_nofill,meta=2_nofill"
        val harness = StartHarness(
            listOf(
                "5001:interstitial:amazon=slot-int,$waterfall", "5002:rewarded:amazon=slot-rw,$waterfall",
                "5003:banner:amazon=slot-banner,$waterfall", "5004:interstitial:amazon=slot-nofill,$waterfall",
                "5005:rewarded:amazon=slot-unpriced,$waterfall"
            ),
            // {"pp-a":2500.0,"pp-b":1500.0}
            listOf("amazon:meta_data=eyJwcC1hIjoyNTAwLjAsInBwLWIiOjE1MDAuMH0=", "meta")
        )
        APSAdapter.slotLoaderInstance = object : APSAdapter.SlotLoader {
            override fun loadAPSBannerSlot(slotUuid: String, width: Int, height: Int) = bid(slotUuid)
            override fun loadAPSInterstitialSlot(slotUuid: String) = bid(slotUuid)
            override fun loadAPSRewardedSlot(slotUuid: String) = bid(slotUuid)
            private fun bid(slotUuid: String) =
                APSAdapter.onBidReceived(slotUuid, "bid-$slotUuid", if (slotUuid == "slot-unpriced") "pp-z" else "pp-a")
        }
        val activity = harness.start()
        harness.await { "started" in it }
        listenToAll(harness.reported)

        // Amazon starts with its first fetch; a price point the meta_data table lacks fails it.
        Rewarded.request("5005")
        harness.await { "unavailable 5005" in it && "network started Amazon" in it }
        Interstitial.request("5004")
        harness.await { "unavailable 5004" in it }

        harness.showFullscreen(activity, "5001", "Amazon")
        harness.showFullscreen(activity, "5002", "Amazon", rewarded = true)
        harness.showBanner(activity, "5003", "Amazon")
    }
}
