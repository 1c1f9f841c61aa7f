/*
 * Completes the Pangle adapter's start from the SDK's init callback: success starts the adapter,
 * a failure fails the start with the SDK's code and message.
 */
package com.fyber.fairbid

import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.sdk.mediation.adapter.pangle.PangleAdapter

internal class PangleInitCallback(private val adapter: PangleAdapter) : PAGSdk.PAGInitCallback {
    override fun success() {
        adapter.adapterStarted.set(true)
    }

    override fun fail(code: Int, message: String?) {
        Logger.warn("PangleAdapter - the SDK failed to initialize: $code - $message")
        adapter.adapterStarted.setException(Throwable("Pangle SDK failed to init: $code - $message"))
    }
}
