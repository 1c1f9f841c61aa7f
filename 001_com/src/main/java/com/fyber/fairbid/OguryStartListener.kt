/*
 * Completes the adapter's adapterStarted future when the Ogury SDK starts: with true on success,
 * or on failure with the error after logging it and printing its stack trace.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.sdk.mediation.adapter.ogury.OguryAdapter
import com.ogury.core.OguryError
import com.ogury.sdk.OguryOnStartListener

internal class OguryStartListener(val adapter: OguryAdapter) : OguryOnStartListener {

    override fun onStarted() {
        adapter.adapterStarted.set(true)
    }

    override fun onFailed(error: OguryError) {
        Logger.warn("OguryAdapter - Failed to start Ogury SDK with an exception: $error")
        error.printStackTrace()
        adapter.adapterStarted.setException(error)
    }
}
