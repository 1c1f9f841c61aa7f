package com.fyber

import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * What the SDK reports about itself to the stand-in server: events, the active user, crashes, and
 * the one-DT id, got through Ignite's credentials request (POST /init) as an app without debug
 * properties gets it, in the auction body.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsReportsTest {
    @Test
    fun eventsFlowAsTheConfigurationEnablesThemTheActiveUserIsReportedOnceACrashIsReportedAndTheOneDtIdIsBid() {
        val harness = StartHarness(listOf("1001:interstitial:unityads=Interstitial_Android"), listOf("unityads:game_id=1"))
        // The configuration disables the request event (2200).
        harness.server.disabledEvents += 2200
        harness.server.oneDtId = true
        harness.start()
        harness.await { "started" in it && harness.server.requests().contains("event 1010") }
        Interstitial.setInterstitialListener(object : InterstitialListener {
            override fun onShow(placementId: String, impressionData: ImpressionData) {}
            override fun onClick(placementId: String) {}
            override fun onHide(placementId: String) {}
            override fun onShowFailure(placementId: String, impressionData: ImpressionData) {}
            override fun onAvailable(placementId: String) { harness.reported += "available" }
            override fun onUnavailable(placementId: String) {}
            override fun onRequestStart(placementId: String, requestId: String) {}
        })
        Interstitial.request("1001")
        harness.await { "available" in it && harness.server.requests().contains("event 2230") }
        val requests = harness.server.requests()
        // The start event comes first; the fill (2230) follows, the disabled request event never.
        assertTrue(requests.indexOf("event 2000") < requests.indexOf("event 2230"))
        assertFalse(requests.contains("event 2200"))
        assertEquals(1, requests.count { it.startsWith("POST /dau") })
        assertTrue(requests.contains("POST /init"))
        assertTrue(requests.any { it.startsWith("auction ") && "\"oneDTID\"" in it })

        // An exception that escapes a thread of the app is reported as a crash event (2999).
        Thread { throw IllegalStateException("crash in the app") }.apply { start(); join() }
        harness.await { harness.server.requests().contains("event 2999") }
        assertEquals(1, harness.server.requests().count { it.startsWith("POST /dau") })
    }
}
