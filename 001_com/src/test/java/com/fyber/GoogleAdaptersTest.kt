package com.fyber

import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.user.UserInfo
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.libraries.ads.mobile.sdk.MobileAds as NextGenMobileAds
import com.google.android.libraries.ads.mobile.sdk.common.RequestConfiguration as NextGenRequestConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The AdMob adapter started from the served configuration, with the child flag, the GDPR consent
 * withdrawn and muted ads, then each ad type it supports requested and shown through the Google
 * Mobile Ads stand-in (its native ads: NativeAdsTest).
 */
@RunWith(RobolectricTestRunner::class)
class AdMobAdapterTest {
    @Test
    fun everyAdTypeIsShownANoFillIsUnavailableAndTheQueryAndPrivacyReachTheSdk() {
        val harness = StartHarness(
            listOf(
                "2001:interstitial:admob=ca-interstitial-1", "2002:rewarded:admob=ca-rewarded-1",
                "2003:banner:admob=ca-banner-1",
                "2004:interstitial:admob=ca-interstitial-nofill", "2005:rewarded:admob=ca-rewarded-pmn=pmn"
            ),
            listOf("admob")
        )
        val reported = harness.reported
        FairBid.configureForAppId("12345").setUserAChild(true)
        FairBid.Settings.setMuted(true)
        val activity = harness.start()
        harness.await { "started" in it && "network started AdMob" in it }
        // Withdrawn after the start, which a missing consent would stop.
        UserInfo.setGdprConsent(false, RuntimeEnvironment.getApplication())
        listenToAll(reported)

        harness.showFullscreen(activity, "2001", "AdMob")
        harness.showFullscreen(activity, "2002", "AdMob", rewarded = true)
        harness.showBanner(activity, "2003", "AdMob")

        Interstitial.request("2004")
        harness.await { "unavailable 2004" in it }
        // The programmatic instance's query, made with the withdrawn consent's npa extra, reaches the auction.
        Rewarded.request("2005")
        harness.await { "unavailable 2005" in it }
        val bids = harness.server.requests().last { it.startsWith("pmn_bids") }
        assertTrue(bids, "\"pmn_session\":\"gma-query:rewarded:com.fyber.fairbid.sdk:npa=1" in bids)
        assertEquals(
            RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE,
            MobileAds.getRequestConfiguration().tagForChildDirectedTreatment
        )
        assertTrue(MobileAds.isAppMuted())
        assertEquals(0f, MobileAds.getAppVolume())
    }
}

/**
 * The Google Ad Manager adapter started from the served configuration, then each ad type it
 * supports requested and shown through the stand-in's Ad Manager ads.
 */
@RunWith(RobolectricTestRunner::class)
class GAMAdapterTest {
    @Test
    fun everyAdTypeIsShownAndANoFillIsUnavailable() {
        val harness = StartHarness(
            listOf(
                "3001:interstitial:gam=/6499/interstitial", "3002:rewarded:gam=/6499/rewarded",
                "3003:banner:gam=/6499/banner", "3004:rewarded:gam=/6499/rewarded-nofill"
            ),
            listOf("gam")
        )
        val activity = harness.start()
        harness.await { "started" in it }
        listenToAll(harness.reported)

        harness.showFullscreen(activity, "3001", "Google Ad Manager")
        harness.showFullscreen(activity, "3002", "Google Ad Manager", rewarded = true)
        harness.showBanner(activity, "3003", "Google Ad Manager")
        Rewarded.request("3004")
        harness.await { "unavailable 3004" in it }
    }
}

/**
 * The next-gen adapter (005), found through ServiceLoader and started from the served
 * configuration, with the child flag and muted ads, then each ad type it supports requested and
 * shown through the next-gen SDK stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class NextGenAdapterTest {
    @Test
    fun everyAdTypeIsShownANoFillIsUnavailableAndPrivacyReachesTheSdk() {
        val harness = StartHarness(
            listOf(
                "4001:interstitial:nextgen=ng-interstitial-1", "4002:rewarded:nextgen=ng-rewarded-1",
                "4003:banner:nextgen=ng-banner-1", "4004:interstitial:nextgen=ng-interstitial-nofill"
            ),
            listOf("nextgen")
        )
        FairBid.configureForAppId("12345").setUserAChild(true)
        FairBid.Settings.setMuted(true)
        val activity = harness.start()
        harness.await { "started" in it && "network started Google Mobile Ads Next-Gen" in it }
        listenToAll(harness.reported)

        harness.showFullscreen(activity, "4001", "Google Mobile Ads Next-Gen")
        harness.showFullscreen(activity, "4002", "Google Mobile Ads Next-Gen", rewarded = true)
        harness.showBanner(activity, "4003", "Google Mobile Ads Next-Gen")
        Interstitial.request("4004")
        harness.await { "unavailable 4004" in it }
        assertEquals(
            NextGenRequestConfiguration.TagForChildDirectedTreatment.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE,
            NextGenMobileAds.getRequestConfiguration().tagForChildDirectedTreatment
        )
        assertTrue(NextGenMobileAds.isUserMutedApp())
        assertEquals(0f, NextGenMobileAds.getUserControlledAppVolume())
    }
}
