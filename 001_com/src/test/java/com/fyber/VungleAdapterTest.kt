package com.fyber

import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.user.UserInfo
import com.vungle.ads.VunglePrivacySettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The Vungle (Liftoff Monetize) adapter started with the app id the configuration gives it, its
 * interstitial, rewarded and banner ads requested and shown through the public API, its bidding
 * token in the auction's programmatic bids, and the consents kept until its SDK has started.
 */
@RunWith(RobolectricTestRunner::class)
class VungleAdapterTest {
    @Test
    fun eachAdTypeIsFetchedAndShownItsTokenIsBidANoFillIsUnavailableAndThePrivacySettingsReachTheSdk() {
        val app = RuntimeEnvironment.getApplication()
        UserInfo.setGdprConsent(true, app)
        UserInfo.setIabUsPrivacyString("1YYN", app)
        FairBid.configureForAppId("12345").setUserAChild(true)
        val (harness, activity) = startWithNetwork(
            "vungle:app_id=vungle-app",
            "4001:interstitial:vungle=v-interstitial,vungle=v-bidding=pmn", "4002:rewarded:vungle=v-rewarded",
            "4003:banner:vungle=v-banner", "4004:interstitial:vungle=v-nofill"
        )
        harness.await { "network started Liftoff Monetize" in it }
        assertEquals(true, VunglePrivacySettings.getGDPRStatus())
        assertEquals(false, VunglePrivacySettings.getCCPAStatus())
        assertTrue(VunglePrivacySettings.getCOPPAStatus())

        harness.showFullscreen(activity, "4001", "Liftoff Monetize")
        assertTrue(harness.server.requests().any { it.startsWith("pmn_bids") && "vungle-bid-token:vungle-app" in it })
        harness.showFullscreen(activity, "4002", "Liftoff Monetize", rewarded = true)
        harness.showBanner(activity, "4003", "Liftoff Monetize")
        Interstitial.request("4004")
        harness.await { "unavailable 4004" in it }
    }
}
