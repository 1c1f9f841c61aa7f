package com.fyber

import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.user.UserInfo
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.core.HyprMX
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The HyprMX adapter started with the distributor id the configuration gives it, its interstitial,
 * rewarded and banner ads requested and shown through the public API (HyprMX's full-screen ads
 * report no clicks), and the consent status and the child flag handed to its SDK: a US privacy
 * opt-out declines the consent that GDPR gives.
 */
@RunWith(RobolectricTestRunner::class)
class HyprmxAdapterTest {
    @Test
    fun eachAdTypeIsFetchedAndShownANoFillIsUnavailableAndTheConsentStatusReachesTheSdk() {
        val app = RuntimeEnvironment.getApplication()
        UserInfo.setGdprConsent(true, app)
        UserInfo.setIabUsPrivacyString("1YYN", app)
        FairBid.configureForAppId("12345").setUserAChild(true)
        val (harness, activity) = startWithNetwork(
            "hyprmx:distributor_id=hyprmx-distributor",
            "6001:interstitial:hyprmx=hx-interstitial", "6002:rewarded:hyprmx=hx-rewarded",
            "6003:banner:hyprmx=hx-banner", "6004:interstitial:hyprmx=hx-nofill"
        )
        harness.await { "network started HyprMX" in it }
        assertEquals(ConsentStatus.CONSENT_DECLINED, HyprMX.givenConsentStatus())
        assertTrue(HyprMX.isAgeRestricted())

        harness.showFullscreen(activity, "6001", "HyprMX", clicks = false)
        harness.showFullscreen(activity, "6002", "HyprMX", rewarded = true, clicks = false)
        harness.showBanner(activity, "6003", "HyprMX")
        Interstitial.request("6004")
        harness.await { "unavailable 6004" in it }
    }
}
