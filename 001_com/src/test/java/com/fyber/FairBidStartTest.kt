/*
 * Starts with one interstitial placement served by two network instances. AppLovin, given its SDK
 * key, must start; Chartboost, configured with nothing, must report a failure. The SDK still
 * counts as started, sends its mediate request with the app id and posts an event.
 */
package com.fyber

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FairBidStartTest {
    @Test
    fun startFetchesTheConfigurationAndStartsItsNetworks() {
        val harness = StartHarness(
            listOf("1001:interstitial:applovin=inter-1,chartboost=Default"),
            listOf("applovin:sdk_key=key", "chartboost")
        )
        harness.start()
        // Three lines means the start plus one report for each network.
        harness.await { it.contains("started") && it.size >= 3 }
        assertTrue(harness.reported.contains("network started AppLovin"))
        assertTrue(harness.reported.any { it.startsWith("network failed Chartboost:") })
        assertTrue(FairBid.hasStarted())
        val requests = harness.server.requests()
        assertTrue(requests.first { "/mediate" in it }.contains("app_id=12345"))
        assertTrue(requests.any { it.startsWith("POST /event") })
    }
}
