/*
 * Holds the shared state of one adapter start: the started flag, the start-requested flag, a
 * timeout, and two futures. At construction the two futures are bound together through the given
 * executor.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.FutureBinder
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.concurrency.VerifiableSettableFuture
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean

internal class FetchState(val executorService: ScheduledExecutorService) {
    val started = AtomicBoolean(false)
    val startRequested = AtomicBoolean(false)
    val verifiableFuture = VerifiableSettableFuture.create<Boolean>()
    val resultFuture: SettableFuture<Boolean> = SettableFuture.create()
    var timeoutMillis: Long = 0

    init {
        // Binding happens in init, so both futures are linked before any caller can see this
        // object.
        FutureBinder.bind(verifiableFuture, resultFuture, executorService)
    }
}
