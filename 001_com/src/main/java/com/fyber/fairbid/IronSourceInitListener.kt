/*
 * Bridges the IronSource init callback to the adapter's adapterStarted future. Success completes
 * it with true. Failure logs the SDK error message and code as a warning, then completes the
 * future exceptionally with a throwable that carries the same details.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.sdk.mediation.adapter.ironsource.IronSourceAdapter
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.InitListener

class IronSourceInitListener(private val adapter: IronSourceAdapter) : InitListener {

    override fun onInitSuccess() {
        adapter.adapterStarted.set(true)
    }

    override fun onInitFailed(ironSourceError: IronSourceError) {
        Logger.warn("IronSource SDK failed to initialize: error msg: ${ironSourceError.errorMessage} " +
                "error code: ${ironSourceError.errorCode}")
        adapter.adapterStarted.setException(
                Throwable(
                        "IronSource SDK failed to init: error msg: " +
                                "${ironSourceError.errorMessage} | error code: ${ironSourceError.errorCode}"
                )
        )
    }
}
