/*
 * Checks that a start fails when GDPR applies and TCF purpose one lacks consent, and that ad calls
 * made afterwards are answered at once. The IABTCF keys are written to the default shared
 * preferences, where the IAB TCF standard keeps them, before start runs. The failure code is then
 * read from the first reported line.
 */
package com.fyber

import android.preference.PreferenceManager
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FairBidConsentTest {
    @Test
    fun withoutTcfPurposeOneConsentTheStartFailsWith707AndAdCallsAreBlocked() {
        val harness = StartHarness(listOf("1001:interstitial"), emptyList())
        // commit writes synchronously, so the values are stored before start. In the consents
        // string the first character stands for purpose one, and "0" means no consent.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putInt("IABTCF_gdprApplies", 1).putString("IABTCF_PurposeConsents", "0").commit()
        harness.start()
        harness.await { it.isNotEmpty() }
        // A line such as "failed 707 ..." splits on spaces so that index 1 is "707".
        assertEquals(707, harness.reported.first().split(" ")[1].toInt())
        assertFalse(FairBid.hasStarted())
        assertTrue(harness.server.requests().none { "/mediate" in it })

        // Blocked ad calls are answered at once, as unavailable and as a failed show.
        val reported = harness.reported
        // The listener adds to the harness's own list, so the await below sees its lines.
        Interstitial.setInterstitialListener(object : InterstitialListener {
            override fun onShow(placementId: String, impressionData: ImpressionData) {}
            override fun onClick(placementId: String) {}
            override fun onHide(placementId: String) {}
            override fun onShowFailure(placementId: String, impressionData: ImpressionData) { reported += "show failure" }
            override fun onAvailable(placementId: String) {}
            override fun onUnavailable(placementId: String) { reported += "unavailable" }
            override fun onRequestStart(placementId: String, requestId: String) {}
        })
        Interstitial.request("1001")
        Interstitial.show("1001", null)
        harness.await { "unavailable" in it && "show failure" in it }
    }
}
