package com.fyber

import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.mediation.adapter.AdapterScanner
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The 3.54.0 Tapjoy adapter, added where the program takes adapters outside its built-in list
 * (AdapterScanner.additionalAdapters), started from the served configuration and then filling
 * and showing interstitial and rewarded ads through the Tapjoy stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class TapjoyAdapterTest {
    @Test
    fun tapjoyStartsFromTheConfigurationAndShowsInterstitialAndRewardedAds() {
        AdapterScanner.additionalAdapters += "com.fyber.fairbid.sdk.mediation.adapter.TapjoyAdapter" to "Tapjoy"
        val harness = StartHarness(
            listOf(
                "3001:interstitial:tapjoy=tj-interstitial",
                "3002:rewarded:tapjoy=tj-rewarded",
                "3003:interstitial:tapjoy=tj-nofill"
            ),
            listOf("tapjoy:sdk_key=tapjoy-key")
        )
        val activity = harness.start()
        harness.await { "started" in it && it.any { line -> line.startsWith("network started Tapjoy") } }
        listenToAll(harness.reported)

        Interstitial.request("3003")
        harness.await { "unavailable 3003" in it }
        harness.showFullscreen(activity, "3001", "Tapjoy")
        harness.showFullscreen(activity, "3002", "Tapjoy", rewarded = true)
    }
}
