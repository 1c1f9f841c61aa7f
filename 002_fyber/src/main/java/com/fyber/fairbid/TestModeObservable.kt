/*
 * This observable tracks a network's test mode from EventBus messages with what 8. Each message
 * carries a Pair of session id and active flag and triggers observer notification. applyTestMode
 * toggles the adapter's persistent test mode.
 */
package com.fyber.fairbid

import android.os.Handler
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import java.util.Observable

internal class TestModeObservable(
    private val adapter: TestSuiteNetworkController,
    adapterStatus: AdapterStatus?
) : Observable() {

    var sessionId: String? = null
        private set

    var isTestModeActive: Boolean = false
        private set

    private val messageHandler = Handler.Callback { message ->
        if (message.what == 8) {
            (message.obj as Pair<*, *>).let {
                sessionId = it.first as String?
                isTestModeActive = it.second as Boolean
            }
            setChanged()
            notifyObservers()
        }

        false
    }

    /**
     * A null adapter status, or one that has failed or has not started, makes test mode
     * unsupported.
     */
    val isTestModeSupported: Boolean =
        adapterStatus?.run { !hasFailed() && isStarted() } ?: false

    init {
        EventBus.registerReceiver(8, messageHandler)
    }

    fun applyTestMode() {
        if (isTestModeSupported.not()) return

        with(this.adapter) {
            if (networkAdapter.hasTestMode) {
                // The call enables test mode unless the current info says it is on. For example,
                // null info or false enables it, and true disables it.
                networkAdapter.setTestModePersistently(testModeInfo?.second != true)
            }
            refreshTestModeInfo()
        }
    }
}
