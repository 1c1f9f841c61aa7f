package com.fyber

import android.preference.PreferenceManager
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
    fun withoutTcfPurposeOneConsentTheStartFailsWith707AndTheSdkStaysOff() {
        val harness = StartHarness(listOf("1001:interstitial"), emptyList())
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putInt("IABTCF_gdprApplies", 1).putString("IABTCF_PurposeConsents", "0").commit()
        harness.start()
        harness.await { it.isNotEmpty() }
        assertEquals(707, harness.reported.single().split(" ")[1].toInt())
        assertFalse(FairBid.hasStarted())
        assertTrue(harness.server.requests().none { "/mediate" in it })
    }
}
