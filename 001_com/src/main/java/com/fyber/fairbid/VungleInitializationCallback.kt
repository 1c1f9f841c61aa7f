/*
 * Completes the Vungle adapter's start from the SDK's init callback. On success it builds the
 * adapter's global ad configuration (landscape orientation), which every interstitial and rewarded
 * fetch reads, starts the adapter and then applies the GDPR consent and CPRA opt-out that arrived before initialization;
 * a failure fails the start with the SDK's error.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.sdk.mediation.adapter.vungle.VungleAdapter
import com.vungle.ads.AdConfig
import com.vungle.ads.InitializationListener
import com.vungle.ads.VungleError

internal class VungleInitializationCallback(private val adapter: VungleAdapter) : InitializationListener {
    override fun onSuccess() {
        adapter.globalConfig = AdConfig().apply { adOrientation = 2 }
        adapter.adapterStarted.set(true)
        adapter.setGdprConsent(adapter.gdprConsent)
        adapter.cpraConsent?.let { adapter.cpraOptOut(it) }
    }

    override fun onError(error: VungleError) {
        Logger.warn("LiftOffMonetizeAdapter - the SDK failed to initialize: ${error.errorMessage}")
        adapter.adapterStarted.setException(Throwable("Vungle SDK failed to init: ${error.errorMessage}"))
    }
}
