/*
 * Checks that start falls back to a cached configuration when the server fails. The test fetches a
 * configuration from the server's /mediate endpoint and writes it under config.cache in the
 * fairbid.mediation preferences. It then makes /mediate fail and starts the SDK. Afterwards the
 * configuration must be loaded with placement 1001 present, and commit stores the write before
 * start runs.
 */
package com.fyber

import android.content.Context
import com.fyber.fairbid.internal.FairBidInternal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class FairBidCachedConfigTest {
    @Test
    fun whenTheServerFailsTheCachedConfigurationIsApplied() {
        val harness = StartHarness(listOf("1001:interstitial"), emptyList())
        // A configuration cached by an earlier session, then a server that answers an error.
        val cached = URL(harness.server.baseUrl() + "/mediate?app_id=12345").readText()
        RuntimeEnvironment.getApplication().getSharedPreferences("fairbid.mediation", Context.MODE_PRIVATE)
            .edit().putString("config.cache", cached).commit()
        harness.server.failMediate = true
        harness.start()
        harness.await { it.contains("started") }
        assertTrue(FairBidInternal.mediationConfig().isLoaded)
        assertEquals(1001, FairBidInternal.getPlacementsHandler().getPlacementForId(1001).id)
    }
}
