/*
 * Exercises the offer wall through its facade and the Unity bridge through UnityHelper, with the
 * harness's server answering both. awaitWithActivities wraps the harness's await: while it waits,
 * any activity the app starts is built over the host, and it is torn down once it finishes. This
 * lets the offer wall's own activity open and close under Robolectric. The Unity test captures
 * System.out, where the UnitySendMessage calls appear, and restores it in a finally block.
 */
package com.fyber

import android.app.Activity
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.OfferWall
import com.fyber.fairbid.ads.offerwall.OfferWallError
import com.fyber.fairbid.ads.offerwall.OfferWallListener
import com.fyber.fairbid.ads.offerwall.ShowOptions
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyErrorResponse
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyListener
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyRequestOptions
import com.fyber.fairbid.ads.offerwall.VirtualCurrencySuccessfulResponse
import com.fyber.fairbid.internal.VirtualCurrencySettings
import com.fyber.fairbid.sdk.extensions.unity3d.UnityHelper
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/**
 * Plays the device's part for an Activity the app starts: opens it over the host's and, once it
 * finishes, destroys it and resumes the host.
 */
private fun StartHarness.awaitWithActivities(host: ActivityController<Activity>, done: (List<String>) -> Boolean) {
    // Holds the activity opened from the last started intent until it finishes. The variable lives
    // outside the block, so its state carries over between runs of the block.
    var opened: ActivityController<Activity>? = null
    await {
        // nextStartedActivity removes the intent it returns, so each started intent is built into
        // an activity only once.
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { intent ->
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            // The host is paused before the new activity is set up, in the order a device uses
            // when another activity comes to the front.
            host.pause()
            // setup takes the new activity through create, start and resume.
            opened = Robolectric.buildActivity(type, intent).setup()
        }
        // Only a finishing activity is torn down: it is paused, the host is resumed, and then it
        // is stopped and destroyed.
        opened?.takeIf { it.get().isFinishing }?.let {
            it.pause()
            host.resume()
            it.stop().destroy()
            // Clearing the reference lets a later intent open a fresh activity within the same
            // wait.
            opened = null
        }
        // The caller's condition is checked after the activity step, so a close reported during
        // this pass can end the wait.
        done(it)
    }
}

/** The offer wall through its facade, and the Unity bridge through its static methods. */
@RunWith(RobolectricTestRunner::class)
class OfferWallTest {
    @Test
    fun offerWallShowsClosesAndReportsTheCurrencyEarnedAndAnUnknownCurrencyIsAnError() {
        // No placements and no networks: the offer wall is started on its own, without
        // FairBid.start.
        val harness = StartHarness(emptyList(), emptyList())
        val reported = harness.reported
        // The host activity is built and resumed first, since OfferWall.start takes it.
        val host = Robolectric.buildActivity(Activity::class.java).setup()
        val currencyListener = object : VirtualCurrencyListener {
            override fun onVirtualCurrencySuccess(response: VirtualCurrencySuccessfulResponse) {
                reported += "currency ${response.deltaOfCoins} ${response.currencyId} ${response.latestTransactionId}"
            }
            override fun onVirtualCurrencyError(error: VirtualCurrencyErrorResponse) {
                reported += "currency error ${error.error} ${error.currencyId}"
            }
        }
        // Currency results go to currencyListener, which is passed in VirtualCurrencySettings with
        // the security token, not to the offer wall listener.
        OfferWall.start(host.get(), "ofw-app-7", object : OfferWallListener {
            override fun onShow(placementId: String?) { reported += "show $placementId" }
            override fun onShowError(placementId: String?, error: OfferWallError) { reported += "show error $error" }
            override fun onClose(placementId: String?) { reported += "close $placementId" }
        }, false, VirtualCurrencySettings("ofw-security-token", currencyListener))
        assertTrue(harness.server.requests().any { it.startsWith("GET /configs?appid=ofw-app-7") })

        OfferWall.show(ShowOptions(), "ofw-placement")
        // awaitWithActivities plays the activity lifecycle while it waits, so the offer wall's
        // activity can open, finish and lead to the close callback.
        harness.awaitWithActivities(host) { "close ofw-placement" in it }
        // The show must be reported before the close.
        assertTrue(reported.indexOf("show ofw-placement") < reported.indexOf("close ofw-placement"))

        OfferWall.requestCurrency()
        // The first call names no currency; the test matches only the prefix, so any transaction
        // id passes.
        harness.await { it.any { line -> line.startsWith("currency 10.0 coins") } }
        OfferWall.requestCurrency(VirtualCurrencyRequestOptions(currencyId = "coins"))
        // Asked again for coins, the test expects a delta of 0.0 and transaction id tx-1.
        harness.await { "currency 0.0 coins tx-1" in it }
        OfferWall.requestCurrency(VirtualCurrencyRequestOptions(currencyId = "stars"))
        // An unknown currency ends in onVirtualCurrencyError, carrying the server error and the
        // currency that was asked for.
        harness.await { "currency error VIRTUAL_CURRENCY_SERVER_RETURNED_ERROR stars" in it }
    }
}

@RunWith(RobolectricTestRunner::class)
class UnityBridgeTest {
    @Test
    fun aUnityGameStartsShowsAnInterstitialAndEachResultReachesTheUnityPlayer() {
        // The unityads instance id matches the Interstitial_Android placement that is shown below.
        val harness = StartHarness(listOf("1001:interstitial:unityads=Interstitial_Android"), listOf("unityads:game_id=1"))
        val printed = ByteArrayOutputStream()
        val console = System.out
        // With autoflush on, each printed line reaches the buffer at once, so the awaits below can
        // read it.
        System.setOut(PrintStream(printed, true))
        try {
            // UnityPlayer.currentActivity is set before the start, so the bridge has an activity
            // to use.
            UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
            // The plugin_framework_version in the JSON must come back as a parameter of the
            // mediate request, which is checked at the end.
            UnityHelper.start("12345", 0, """{"plugin_framework_version":"2022.3.1"}""")
            harness.await { FairBid.hasStarted() }
            Interstitial.request("1001")
            harness.await { Interstitial.isAvailable("1001") }
            UnityHelper.showInterstitial("1001", null)
            // The wait ends once a hide callback is printed; the other messages are checked only
            // after the stream is restored.
            harness.await { "\"callback\":\"hide\"" in printed.toString() }
        } finally {
            // Restoring in finally means a failed wait does not leave System.out pointing at the
            // buffer.
            System.setOut(console)
        }
        // Only lines starting with UnitySendMessage( count; any other printed output is dropped.
        val messages = printed.toString().lines().filter { it.startsWith("UnitySendMessage(") }
        assertTrue(messages.any { "mediation_started" in it })
        // The show message must go to FairBidInterstitial and mention Unity Ads.
        assertTrue(messages.any { it.startsWith("UnitySendMessage(FairBidInterstitial") && "\"callback\":\"show\"" in it && "Unity Ads" in it })
        assertEquals(1, Interstitial.getImpressionDepth())
        assertTrue(harness.server.requests().first { "/mediate" in it }.contains("plugin_framework_version=2022.3.1"))
    }
}
