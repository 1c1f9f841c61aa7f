/*
 * The process-wide message bus of the Test Suite and the debug screens. Senders post Android
 * messages on eventBusMainThread; each message is handed, on the main thread, to the receivers
 * registered for its what code, until one of them reports it as handled.
 */
package com.fyber.fairbid.sdk.testsuite.bus

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object EventBus {

    /**
     * Receivers per message code. A receiver may unregister itself while it handles a message,
     * so each list is copied on write.
     */
    private val receivers = ConcurrentHashMap<Int, CopyOnWriteArrayList<Handler.Callback>>()

    @JvmField
    val eventBusMainThread: Handler = Handler(Looper.getMainLooper()) { message -> dispatch(message) }

    @JvmStatic
    fun registerReceiver(what: Int, receiver: Handler.Callback) {
        receivers.getOrPut(what) { CopyOnWriteArrayList() }.addIfAbsent(receiver)
    }

    @JvmStatic
    fun unregisterReceiver(what: Int, receiver: Handler.Callback) {
        receivers[what]?.remove(receiver)
    }

    @JvmStatic
    fun hasReceivers(what: Int): Boolean = !receivers[what].isNullOrEmpty()

    private fun dispatch(message: Message): Boolean {
        val list = receivers[message.what] ?: return false
        for (receiver in list) {
            if (receiver.handleMessage(message)) {
                return true
            }
        }
        return false
    }
}
