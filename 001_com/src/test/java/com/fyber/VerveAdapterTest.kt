package com.fyber

import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.user.UserInfo
import net.pubnative.lite.sdk.HyBid
import net.pubnative.lite.sdk.vpaid.enums.AudioState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The Verve adapter started with the app token and bidder app id the configuration gives it, its
 * interstitial, rewarded and banner ads requested and shown through the public API, its request
 * signal in the auction's programmatic bids, and the consent (kept until HyBid has started), the
 * child flag and the mute setting handed to HyBid.
 */
@RunWith(RobolectricTestRunner::class)
class VerveAdapterTest {
    @Test
    fun eachAdTypeIsFetchedAndShownItsSignalIsBidANoFillIsUnavailableAndTheSettingsReachTheSdk() {
        UserInfo.setGdprConsent(true, RuntimeEnvironment.getApplication())
        FairBid.Settings.setMuted(true)
        FairBid.configureForAppId("12345").setUserAChild(true)
        val (harness, activity) = startWithNetwork(
            "verve:app_token=verve-token;bidder_app_id=verve-bidder",
            "7001:interstitial:verve=vv-interstitial,verve=vv-bidding=pmn", "7002:rewarded:verve=vv-rewarded",
            "7003:banner:verve=vv-banner", "7004:interstitial:verve=vv-nofill"
        )
        harness.await { "network started Verve" in it && HyBid.getVideoAudioStatus() == AudioState.MUTED }
        assertEquals(true, HyBid.getUserDataManager().consent)
        assertTrue(HyBid.isCoppaEnabled())

        harness.showFullscreen(activity, "7001", "Verve")
        assertTrue(harness.server.requests().any { it.startsWith("pmn_bids") && "hybid-signal:verve-token" in it })
        harness.showFullscreen(activity, "7002", "Verve", rewarded = true)
        harness.showBanner(activity, "7003", "Verve")
        Interstitial.request("7004")
        harness.await { "unavailable 7004" in it }
    }
}
