package com.fyber

import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.user.UserInfo
import com.unity3d.ironsourceads.IronSourceAds
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The ironSource adapter started with the app key the configuration gives it, its interstitial,
 * rewarded and banner ads requested and shown through the public API, and the consents and the
 * child flag handed to its SDK.
 */
@RunWith(RobolectricTestRunner::class)
class IronSourceAdapterTest {
    @Test
    fun eachAdTypeIsFetchedAndShownANoFillIsUnavailableAndThePrivacySettingsReachTheSdk() {
        val app = RuntimeEnvironment.getApplication()
        UserInfo.setGdprConsent(true, app)
        UserInfo.setIabUsPrivacyString("1YYN", app)
        FairBid.configureForAppId("12345").setUserAChild(true)
        val (harness, activity) = startWithNetwork(
            "ironsource",
            "3001:interstitial:ironsource=is-interstitial", "3002:rewarded:ironsource=is-rewarded",
            "3003:banner:ironsource=is-banner", "3004:interstitial:ironsource=is-nofill"
        )
        harness.await { "network started ironSource" in it }
        assertEquals(true, IronSourceAds.getConsent())
        assertEquals("true", IronSourceAds.getMetaData("do_not_sell"))
        assertEquals("true", IronSourceAds.getMetaData("is_child_directed"))

        harness.showFullscreen(activity, "3001", "ironSource")
        harness.showFullscreen(activity, "3002", "ironSource", rewarded = true)
        harness.showBanner(activity, "3003", "ironSource")
        Interstitial.request("3004")
        harness.await { "unavailable 3004" in it }
    }
}
