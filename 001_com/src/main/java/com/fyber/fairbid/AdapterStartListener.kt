/*
 * Records a network adapter's start result in the wrapped adapter's adapterStarted flag: true on
 * success, and false on failure, together with a debug log naming the network.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.adapter.NetworkAdapterStartListener

/**
 * Records on the adapter whether its network started.
 */
internal class AdapterStartListener(private val adapter: AdapterWrapper) : NetworkAdapterStartListener {
    override fun onStarted() {
        adapter.adapterStarted.set(true)
    }

    override fun onFailedToStart(errorMessage: String) {
        Logger.debug("BaseNetworkAdapter - Network ${adapter.marketingName} failed to start: $errorMessage")
        adapter.adapterStarted.set(false)
    }
}
