/*
 * Listens for HyprMX SDK initialization. On completion it logs the event and sets the adapter's
 * adapterStarted flag to true, without looking at the InitResult.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.sdk.mediation.adapter.hyprmx.HyprmxAdapter
import com.hyprmx.android.sdk.core.HyprMXIf.HyprMXInitializationListener
import com.hyprmx.android.sdk.core.InitResult

internal class HyprmxInitListener(private val adapter: HyprmxAdapter) : HyprMXInitializationListener {

    override fun onInitialized(result: InitResult) {
        Logger.info("HyprmxAdapter - HyprMX SDK initialization complete")
        adapter.adapterStarted.set(true)
    }

}
