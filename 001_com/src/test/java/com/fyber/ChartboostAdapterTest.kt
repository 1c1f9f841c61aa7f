package com.fyber

import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.privacy.model.CCPA
import com.chartboost.sdk.privacy.model.GDPR
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.user.UserInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The Chartboost adapter started with the app id and signature the configuration gives it:
 * interstitial, rewarded and banner requested and shown through the public API and the Chartboost
 * stand-in, a no-fill location unavailable, and the GDPR, US privacy and COPPA choices handed to
 * the SDK as data-use consents; Amazon configured without its meta_data fails to start.
 */
@RunWith(RobolectricTestRunner::class)
class ChartboostAdapterTest {
    @Test
    fun interstitialRewardedAndBannerAreShownANoFillIsUnavailableAndConsentsReachTheSdk() {
        val harness = StartHarness(
            listOf(
                "4001:interstitial:chartboost=Default", "4002:rewarded:chartboost=Rewarded",
                "4003:banner:chartboost=Banner", "4004:interstitial:chartboost=Level_nofill"
            ),
            // Amazon without the price points of its meta_data fails its start.
            listOf("chartboost:app_id=cb-app;app_signature=chartboost-signature", "amazon")
        )
        val context = RuntimeEnvironment.getApplication()
        UserInfo.setGdprConsent(true, context)
        UserInfo.setIabUsPrivacyString("1YYN", context)
        val activity = harness.start()
        harness.await {
            "started" in it && "network started Chartboost" in it && it.any { line -> line.startsWith("network failed Amazon") }
        }
        listenToAll(harness.reported)

        harness.showFullscreen(activity, "4001", "Chartboost")
        harness.showFullscreen(activity, "4002", "Chartboost", rewarded = true)
        harness.showBanner(activity, "4003", "Chartboost")
        Interstitial.request("4004")
        harness.await { "unavailable 4004" in it }

        assertEquals(GDPR.GDPR_CONSENT.BEHAVIORAL, Chartboost.getDataUseConsent(context, "gdpr").consent)
        assertEquals(CCPA.CCPA_CONSENT.OPT_OUT_SALE, Chartboost.getDataUseConsent(context, "us_privacy").consent)
        assertEquals(false, Chartboost.getDataUseConsent(context, "coppa").consent)
    }
}
