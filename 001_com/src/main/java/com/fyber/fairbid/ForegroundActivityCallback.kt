/*
 * When a message arrives, shows the test suite popup on the current foreground activity, if there
 * is one. It then always unregisters itself from the event bus, so it acts only once.
 */
package com.fyber.fairbid

import android.os.Handler
import android.os.Message
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.sdk.testsuite.bus.EventBus

internal class ForegroundActivityCallback(
    private val contextReference: ContextReference,
    private val displayAction: TestSuiteUtils,
    private val mediationConfig: MediationConfig
) : Handler.Callback {
    override fun handleMessage(msg: Message): Boolean {
        contextReference.getForegroundActivity()?.let {
            displayAction.showPopupIfNeeded(
                activity = it,
                mediationConfig = mediationConfig
            )
        }
        EventBus.unregisterReceiver(
            1,
            this@ForegroundActivityCallback
        )
        // Returning false lets the Handler's own handleMessage run as well.
        return false
    }
}
