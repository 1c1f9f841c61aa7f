/*
 * Bundles the shared state of one asynchronous load: a destroyed flag, a load-started flag, a
 * verifiable result future, a completion future and a last-event timestamp, all built around one
 * scheduled executor.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.concurrency.VerifiableSettableFuture
import com.fyber.fairbid.common.concurrency.handleErrors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean

internal class AsyncResultHolder(val executorService: ScheduledExecutorService) {

    val destroyed = AtomicBoolean(false)

    val loadStarted = AtomicBoolean(false)

    val resultFuture = VerifiableSettableFuture.create<Boolean>()

    val completionFuture = SettableFuture.create<Boolean>()

    var lastEventTime = 0L

    init {
        // handleErrors links resultFuture to completionFuture on the executor once, at
        // construction, before any caller can use either future.
        resultFuture.handleErrors(completionFuture, executorService)
    }
}
