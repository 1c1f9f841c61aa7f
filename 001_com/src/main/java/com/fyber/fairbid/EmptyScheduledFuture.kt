/*
 * A scheduled future that never runs anything. It reports zero delay and is not periodic; it is
 * never done but reports itself cancelled. Both get calls return null without blocking, and cancel
 * is refused.
 */
package com.fyber.fairbid

import java.util.concurrent.Delayed
import java.util.concurrent.FutureTask
import java.util.concurrent.RunnableScheduledFuture
import java.util.concurrent.TimeUnit

class EmptyScheduledFuture(runnable: Runnable) : FutureTask<Any?>(runnable, null), RunnableScheduledFuture<Any?> {

    override fun isPeriodic(): Boolean {
        return false
    }

    override fun getDelay(timeUnit: TimeUnit): Long {
        return 0L
    }

    override fun run() {

    }

    override fun cancel(mayInterruptIfRunning: Boolean) = false

    override fun isDone(): Boolean {
        return false
    }

    override fun isCancelled(): Boolean {
        return true
    }

    override fun get(): Any? {
        return null
    }

    override fun get(timeout: Long, timeUnit: TimeUnit): Any? {
        return null
    }

    /**
     * Returning 0 makes it compare equal to every other Delayed, whatever that other's delay is.
     */
    override fun compareTo(other: Delayed): Int {
        return 0
    }
}
