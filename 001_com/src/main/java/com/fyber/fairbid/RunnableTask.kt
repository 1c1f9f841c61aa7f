/*
 * Runs a send on an executor and follows its response: once the response handler it listens to
 * reports success, callback runs; a failure runs the send again after a growing delay (10 s,
 * 20 s, 40 s, ... up to 300 s between attempts).
 */
package com.fyber.fairbid

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class RunnableTask(
    private val runnable: Runnable,
    private val executor: ScheduledExecutorService,
    private val callback: () -> Unit
) : ResponseListener {

    private val failures = AtomicInteger()

    fun schedule(delay: Long, unit: TimeUnit) {
        executor.schedule(runnable, delay, unit)
    }

    override fun onSuccess() {
        callback()
    }

    override fun onFailure() {
        val attempt = failures.getAndIncrement()
        schedule(RETRY_DELAYS_SECONDS[attempt.coerceAtMost(RETRY_DELAYS_SECONDS.size - 1)], TimeUnit.SECONDS)
    }

    private companion object {
        val RETRY_DELAYS_SECONDS = longArrayOf(10L, 20L, 40L, 80L, 160L, 300L)
    }
}

/**
 * The crash reporter's name for the same task.
 */
typealias DelayedEventTask = RunnableTask
