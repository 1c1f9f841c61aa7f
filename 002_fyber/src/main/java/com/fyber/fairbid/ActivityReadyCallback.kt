/*
 * Shows the test-suite popup over the current foreground activity when a message arrives, then
 * unregisters itself from the event bus so that it reacts only to that first message.
 */
package com.fyber.fairbid

import android.os.Handler
import android.os.Message
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.sdk.testsuite.bus.EventBus

internal class ActivityReadyCallback(
    contextReference: ContextReference,
    private val activityHandler: TestSuiteUtils,
    private val mediationConfig: MediationConfig
) : Handler.Callback {

    private val activityProvider: ActivityProvider = contextReference

    override fun handleMessage(msg: Message): Boolean {
        activityProvider.getForegroundActivity()?.let {
            activityHandler.showPopupIfNeeded(it, mediationConfig)
        }

        EventBus.unregisterReceiver(
            1,
            this
        )

        // Returning false lets the Handler still process the message itself.
        return false
    }
}
