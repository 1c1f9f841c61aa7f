/*
 * Runs a task on a scheduled executor and, on each retry, runs it again once the next delay of its
 * backoff has passed: the base of the SDK's repeating jobs (the /mediate request and its retries,
 * banner refreshes, event sending). Once cancelled it runs nothing more until started again.
 */
package com.fyber.fairbid

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

open class RefreshScheduler(
    val task: Runnable,
    val retryLimiter: Backoff,
    private val executorService: ScheduledExecutorService
) {
    @Volatile
    var cancelled = false

    /**
     * The pending or last run.
     */
    @Volatile
    var future: ScheduledFuture<*>? = null

    init {
        (task as? RetryTask)?.refreshScheduler = this
    }

    /**
     * Runs the task once the delay has passed; at once without a delay.
     */
    fun start(delay: Long = 0, unit: TimeUnit = TimeUnit.MILLISECONDS) {
        cancelled = false
        future = executorService.schedule(Runnable { runTask() }, delay, unit)
    }

    /**
     * Runs the task again after the backoff's current delay, and moves the backoff on.
     */
    open fun onRetry() {
        if (cancelled) return
        val delay = retryLimiter.currentDelayMillis()
        retryLimiter.increment()
        future = executorService.schedule(Runnable { runTask() }, delay, TimeUnit.MILLISECONDS)
    }

    /**
     * The next retry waits the backoff's first delay again.
     */
    open fun reset() {
        retryLimiter.reset()
    }

    private fun runTask() {
        if (!cancelled) task.run()
    }

    /**
     * A task that reaches back to the scheduler running it, to retry or to check it was cancelled.
     */
    abstract class RetryTask : Runnable {
        lateinit var refreshScheduler: RefreshScheduler
    }

    /**
     * Delays taken in turn from an array; the last one repeats once the array is used up.
     */
    class RetryIntervals(private val intervals: LongArray, private val unit: TimeUnit) : Backoff {

        constructor(intervals: IntArray, unit: TimeUnit) :
            this(LongArray(intervals.size) { intervals[it].toLong() }, unit)

        private val position = AtomicInteger(0)

        override fun currentDelayMillis(): Long =
            unit.toMillis(intervals[position.get().coerceAtMost(intervals.size - 1)])

        override fun increment() {
            position.incrementAndGet()
        }

        override fun reset() {
            position.set(0)
        }
    }
}

/**
 * The delays between the runs of a repeating job.
 */
interface Backoff {
    fun currentDelayMillis(): Long

    fun increment()

    fun reset()
}

/**
 * The auto-request retry delays, in seconds, used when the configuration has none for the ad type.
 */
object BackoffDefaults {
    val INTERVALS: IntArray = intArrayOf(10, 20, 40, 80, 160, 300)
}

typealias ArrayBackoff = RefreshScheduler.RetryIntervals
typealias RefreshTimer = RefreshScheduler
typealias TaskRetrier = RefreshScheduler
typealias RetrySchedule = Backoff
typealias RetryableTask = Runnable
