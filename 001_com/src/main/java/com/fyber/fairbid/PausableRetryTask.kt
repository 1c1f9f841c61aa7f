/*
 * Makes TaskRetrier's scheduled retries do nothing, so a retry runs only when runOnce is called
 * while ready is true; reset re-arms ready.
 */
package com.fyber.fairbid

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean

class PausableRetryTask(
    task: RetryableTask,
    retrySchedule: RetrySchedule,
    executorService: ScheduledThreadPoolExecutor
) :
    TaskRetrier(task, retrySchedule, executorService) {
    val ready = AtomicBoolean(true)

    // Retries are only triggered through runOnce()
    override fun onRetry() {
        return
    }

    override fun reset() {
        super.reset()
        ready.set(true)
    }

    fun runOnce() {
        // compareAndSet lets only one caller through per reset.
        if (ready.compareAndSet(true, false)) super.onRetry()
    }
}
