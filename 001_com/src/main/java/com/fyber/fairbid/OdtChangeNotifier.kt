/*
 * Keeps the latest test-mode (status, locked) pair from the test-suite event bus and tells its
 * java.util.Observable observers whenever a new pair arrives; the callback is registered at
 * construction.
 */
package com.fyber.fairbid

import android.os.Handler
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import java.util.Observable

internal class OdtChangeNotifier(
    val controller: TestSuiteNetworkController,
    networkStatus: NetworkAdapterStatus) : Observable() {

    /**
     * True only for non-test adapters whose startup is blocked, and fixed at construction.
     */
    val isTestModeAvailable = !networkStatus.isTestAdapter && networkStatus.isReadyToStart()
    var testModeStatus: String? = null
        private set
    var isTestModeLocked: Boolean = false
        private set

    // Stores the (status, locked) pair posted on the event bus as message 8 and notifies observers.
    val messageCallback = Handler.Callback { message ->
        if (message.what == 8) {
            (message.obj as Pair<String, Boolean>).let { odtResult ->
                this.testModeStatus = odtResult.first
                this.isTestModeLocked = odtResult.second
                // setChanged must come first, or notifyObservers does not call the observers.
                setChanged()
                notifyObservers()
            }
        }
        // Per Handler.Callback, returning false reports the message as not handled.
        false
    }

    init {
        EventBus.registerReceiver(8, messageCallback)
    }
}
