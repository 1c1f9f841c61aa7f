package com.fyber

import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.user.UserInfo
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The AppLovin adapter started with the SDK key the configuration gives it: interstitial,
 * rewarded and banner requested and shown through the public API and the AppLovin stand-in, a
 * no-fill zone unavailable, and the consent, do-not-sell and mute settings handed to the SDK; a
 * network configured without its credential (Chartboost's signature) fails to start.
 */
@RunWith(RobolectricTestRunner::class)
class AppLovinAdapterTest {
    @Test
    fun interstitialRewardedAndBannerAreShownANoFillIsUnavailableAndPrivacyReachesTheSdk() {
        val harness = StartHarness(
            listOf(
                "2001:interstitial:applovin=zone-int", "2002:rewarded:applovin=zone-rw",
                "2003:banner:applovin=zone-banner", "2004:interstitial:applovin=zone-nofill"
            ),
            // Chartboost without its app signature fails its start.
            listOf("applovin:sdk_key=applovin-key", "chartboost:app_id=cb-app")
        )
        val context = RuntimeEnvironment.getApplication()
        UserInfo.setGdprConsent(true, context)
        UserInfo.setIabUsPrivacyString("1YYN", context)
        val activity = harness.start()
        harness.await {
            "started" in it && "network started AppLovin" in it && it.any { line -> line.startsWith("network failed Chartboost") }
        }
        listenToAll(harness.reported)

        harness.showFullscreen(activity, "2001", "AppLovin")
        harness.showFullscreen(activity, "2002", "AppLovin", rewarded = true)
        harness.showBanner(activity, "2003", "AppLovin")
        Interstitial.request("2004")
        harness.await { "unavailable 2004" in it }

        assertTrue(AppLovinPrivacySettings.hasUserConsent(context) && AppLovinPrivacySettings.isDoNotSell(context))
        FairBid.Settings.setMuted(true)
        harness.await { AppLovinSdk.getInstance(context).settings.isMuted }
    }
}
