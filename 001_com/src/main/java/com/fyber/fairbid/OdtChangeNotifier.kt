/*
 * Keeps the latest (odt, ready) pair from the test-suite event bus and tells its
 * java.util.Observable observers whenever a new pair arrives; the callback is registered at
 * construction.
 */
package com.fyber.fairbid

import android.os.Handler
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import java.util.Observable

internal class OdtChangeNotifier(
    private val repository: TestSuiteNetworkController,
    networkStatus: NetworkAdapterStatus) : Observable() {

    /**
     * True only for non-test adapters whose startup is blocked, and fixed at construction.
     */
    private val startupBlocked = !networkStatus.isTestAdapter && networkStatus.isStartupBlocked()
    private var odt: String? = null
    private var isReady: Boolean = false

    // Stores the (odt, ready) pair posted on the event bus as message 8 and notifies observers.
    private val messageCallback = Handler.Callback { message ->
        if (message.what == 8) {
            (message.obj as Pair<String, Boolean>).let { odtResult ->
                this.odt = odtResult.first
                this.isReady = odtResult.second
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
