package com.fyber

import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.Rewarded
import com.mbridge.msdk.out.MBRewardVideoHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Mintegral adapter after FairBid.start, through the Mintegral stand-in: interstitial,
 * rewarded and banner, and the app's mute setting handed to the SDK's video handlers; beside it,
 * Ogury without its credential.
 */
@RunWith(RobolectricTestRunner::class)
class MintegralAdapterTest {
    @Test
    fun eachAdTypeIsFetchedAndShownWithTheMuteSettingAndANoFillIsUnavailableAndAMissingKeyFailsAStart() {
        val harness = StartHarness(
            listOf(
                "4001:interstitial:mintegral=int-unit", "4002:rewarded:mintegral=rew-unit",
                "4003:banner:mintegral=banner-unit", "4005:interstitial:mintegral=int-nofill"
            ),
            // Ogury without its asset key fails its start.
            listOf("mintegral:app_key=mintegral-key", "ogury")
        )
        FairBid.Settings.setMuted(true)
        val activity = harness.start()
        harness.await { "started" in it && "network started Mintegral" in it && it.any { line -> "Ogury" in line } }
        assertTrue(harness.reported.contains("network failed Ogury: The adapter is missing its configuration"))
        val reported = harness.reported
        listenToAll(reported)

        Interstitial.request("4001")
        Rewarded.request("4002")
        Interstitial.request("4005")
        harness.await { "available 4001" in it && "available 4002" in it && "unavailable 4005" in it }
        // 1 is the SDK's muted mode.
        assertEquals(1, MBRewardVideoHandler.lastMuteMode())
        Interstitial.show("4001", activity)
        harness.await { "hide 4001" in it }
        Rewarded.show("4002", activity)
        harness.await { "hide 4002" in it && "completion 4002 true" in it }
        harness.showBanner(activity, "4003", "Mintegral")
        harness.await { "show 4001 Mintegral" in it && "show 4002 Mintegral" in it }
        listOf("click 4001", "click 4002").forEach { assertTrue(it, reported.contains(it)) }
    }
}
