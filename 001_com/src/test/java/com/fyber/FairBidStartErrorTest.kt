/*
 * Checks that an error code and message set on the server end the start with a single report built
 * from both, "failed 100 Unknown app id", and no other line.
 */
package com.fyber

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FairBidStartErrorTest {
    @Test
    fun aConfigurationWithAnErrorFailsTheStartWithIt() {
        val harness = StartHarness(listOf("1001:interstitial"), emptyList())
        harness.server.errorCode = 100
        harness.server.errorMessage = "Unknown app id"
        harness.start()
        harness.await { it.isNotEmpty() }
        assertEquals(listOf("failed 100 Unknown app id"), harness.reported)
    }
}
