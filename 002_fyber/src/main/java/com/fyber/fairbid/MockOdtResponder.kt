/*
 * Simulates an ID lookup driven by the dtid_result system property. After the configured delay,
 * the handler's thread notifies the registered listeners and records the response, which getId
 * then reports. Listeners are kept in an immutable list that is swapped by compare-and-set.
 */
package com.fyber.fairbid

import android.content.Context
import android.os.Handler
import android.os.Looper

import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

class MockOdtResponder(
    private val handler: Handler = Handler(Looper.getMainLooper()),
    private val mockBehaviorPropertyReader: DebugProperties = DebugProperties
) : NetworkAdapter2 {

    private val listeners: AtomicReference<List<AdLoadListener2>> = AtomicReference(emptyList())
    private val delayMs = mockBehaviorPropertyReader.dtidDelay
    private var mockResponse: MockResponse? = null

    override fun getId(): String = mockResponse?.oDtId ?: ""

    override fun addListener(listener: AdLoadListener2) {
        // Retries until no other thread has swapped the list in between; adding the same listener
        // twice registers it twice.
        do { val current = listeners.get() } while (!listeners.compareAndSet(current, current + listener))
    }

    override fun removeListener(listener: AdLoadListener2) {
        do { val current = listeners.get() } while (!listeners.compareAndSet(current, current - listener))
    }

    override fun sendMockResponse(context: Context) {
        val result = mockBehaviorPropertyReader.sysProp("dtid_result")
        // Example: "success" yields a random UUID with no error, and an absent property yields no
        // response. Any other value is looked up as an IgniteError name, with an empty ID.
        val response: MockResponse? = when (result) {
            "success" -> { MockResponse(UUID.randomUUID().toString(), null) }
            null -> null
            else -> {
                // Unrecognised error names fall back to UNKNOWN
                MockResponse(
                    "",
                    runCatching { IgniteError.valueOf(result) }.getOrDefault(IgniteError.UNKNOWN)
                )
            }
        }
        handler.postDelayed({
            // The list is read when the delay ends, so listeners added meanwhile are notified; an
            // absent response reports UNKNOWN.
            listeners.get()
                .forEach { listener ->
                    if (response == null) listener.onError(IgniteError.UNKNOWN)
                    else response.odtError?.let { listener.onError(it) }
                        ?: listener.onSuccess(response.oDtId)
                }
            // Recorded after notifying, so getId called inside a callback still returns the
            // previous ID.
            mockResponse = response
        }, delayMs)
    }

    data class MockResponse(val oDtId: String,
                            val odtError: IgniteError?)
}
