package com.fyber

import com.fyber.fairbid.internal.FairBidInternal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FairBidConfigureTest {
    @Test
    fun theFirstKeyReachesThePrivacyStateAndLaterCallsKeepTheInstance() {
        val first = FairBid.configureForAppId("first-key")
        assertEquals("first-key", FairBidInternal.privacyState().sessionKey)
        assertSame(first, FairBid.configureForAppId("second-key"))
        assertEquals("first-key", FairBidInternal.serviceLocator.settings.value.sessionKey)
    }

    @Test
    fun pluginVersionsComeFromTheGeneratedInjectionStatus() {
        // The plugin module's test generates InjectionStatus; the build puts it on this class path.
        assertEquals("3.68.1", FairBid.getSdkPluginVersion())
        assertEquals("beta", FairBid.getAgpVersion()) // the plugin keeps only the pre-release tag of "8.1.0-beta4"
    }
}
