/*
 * Turns the refresh scheduler into a one-shot runner: schedule does nothing, runOnce schedules
 * once, and reset re-arms it.
 */
package com.fyber.fairbid

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean

internal class SingleRunRetryTask(
    task: RefreshTask,
    retrySchedule: RefreshLimiter,
    executorService: ScheduledExecutorService
) : RefreshScheduler(
    task,
    retrySchedule,
    executorService
) {

    val isReady = AtomicBoolean(true)

    override fun reset() {
        super.reset()
        isReady.set(true)
    }

    override fun schedule() {
        // no-op
    }

    fun runOnce() {
        // compareAndSet lets only one caller through between resets, even under concurrent calls.
        if (isReady.compareAndSet(true, false)) {
            super.schedule()
        }
    }
}
