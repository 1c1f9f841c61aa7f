/*
 * Produces transaction id results from system properties instead of a real lookup. The constructor
 * reads dtid_delay once. Each initialize call builds a response from dtid_result and posts
 * an ObserverNotifier, which carries this manager and the response, to the main thread after that
 * delay. Listeners are held as an immutable list inside an AtomicReference. getOneDtid reads
 * odtResponse and stays empty until odtResponse is set.
 */
package com.fyber.fairbid

import android.content.Context
import android.os.Handler
import android.os.Looper

import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

internal class TransactionIdManager(
    private val mockBehaviorPropertyReader: SystemProperties = SystemProperties
) : OdtRetriever2 {

    private val delayMillis: Long
    private val handler = Handler(Looper.getMainLooper())

    init {
        // A missing or non-numeric property yields 0, and a negative value is clamped, so "-5"
        // becomes 0.
        val delay = mockBehaviorPropertyReader.getSystemProperty("dtid_delay").orEmpty()
            .toLongOrNull() ?: 0

        delayMillis = delay.coerceAtLeast(0)
    }

    val listeners = AtomicReference<List<OdtIdRequestListener>>(emptyList())

    var odtResponse: OdtResponse? = null

    override fun getOneDtid(): String = odtResponse?.odtId ?: ""

    /**
     * Each change stores a new list, so a reader still holding the old list never sees it
     * modified.
     */
    override fun addListener(listener: OdtIdRequestListener) =
        updateListeners { it + listener }

    override fun removeListener(listener: OdtIdRequestListener) =
        updateListeners { it - listener }

    private fun updateListeners(change: (List<OdtIdRequestListener>) -> List<OdtIdRequestListener>) {
        while (true) {
            val current = listeners.get()
            if (listeners.compareAndSet(current, change(current))) return
        }
    }

    override fun initialize(context: Context) {
        // The value "success" gives a fresh random UUID with no error. Any other value is read as
        // an SdkError constant name, and an unrecognised name maps to UNKNOWN. When the property
        // is absent, the response is null.
        val response = mockBehaviorPropertyReader
            .getSystemProperty("dtid_result")
            ?.let { property ->
                when (property) {
                    "success" -> UUID.randomUUID().toString().let { id ->
                        OdtResponse(id, null)
                    }
                    else -> OdtResponse(
                        odtId = "",
                        odtError = runCatching { SdkError.valueOf(property) }
                            .getOrDefault(SdkError.UNKNOWN)
                    )
                }
            }
        // Notification always goes through the main looper, even with a zero delay, so listeners
        // are never called inside fetchTransactionId.
        handler.postDelayed(ObserverNotifier(this, response), delayMillis)
    }
}
