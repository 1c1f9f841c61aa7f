package com.fyber

import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.user.UserInfo
import com.inmobi.compliance.InMobiPrivacyCompliance
import com.inmobi.sdk.InMobiSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The InMobi adapter started with the account id the configuration gives it, its interstitial,
 * rewarded and banner ads requested and shown through the public API, its token in the auction's
 * programmatic bids, and the consents and the child flag handed to its SDK. InMobi placement ids
 * are numbers, so the adapter refuses the `nofill` one itself.
 */
@RunWith(RobolectricTestRunner::class)
class InMobiAdapterTest {
    @Test
    fun eachAdTypeIsFetchedAndShownItsTokenIsBidANoFillIsUnavailableAndThePrivacySettingsReachTheSdk() {
        val app = RuntimeEnvironment.getApplication()
        UserInfo.setGdprConsent(true, app)
        UserInfo.setIabUsPrivacyString("1YNN", app)
        FairBid.configureForAppId("12345").setUserAChild(true)
        val (harness, activity) = startWithNetwork(
            "inmobi:account_id=inmobi-account",
            "5001:interstitial:inmobi=1500001,inmobi=1500009=pmn", "5002:rewarded:inmobi=1500002",
            "5003:banner:inmobi=1500003", "5004:interstitial:inmobi=nofill"
        )
        harness.await { "network started InMobi" in it }
        assertTrue(InMobiSdk.getGdprConsent().getBoolean(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE))
        assertEquals("1YNN", InMobiPrivacyCompliance.getUSPrivacyString())
        assertTrue(InMobiSdk.isAgeRestricted())

        harness.showFullscreen(activity, "5001", "InMobi")
        assertTrue(harness.server.requests().any { it.startsWith("pmn_bids") && "inmobi-token:inmobi-account" in it })
        harness.showFullscreen(activity, "5002", "InMobi", rewarded = true)
        harness.showBanner(activity, "5003", "InMobi")
        Interstitial.request("5004")
        harness.await { "unavailable 5004" in it }
    }
}
