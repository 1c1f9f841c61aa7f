/*
 * Re-runs a task on failure through the inherited retry scheduling, using delays of 10, 20, 40,
 * 80, 160 and 300 seconds. Success runs the given callback instead.
 */
package com.fyber.fairbid

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

internal class RetryingTask(
    task: Runnable,
    executorService: ScheduledExecutorService,
    private val success: () -> Unit
) : RefreshScheduler(
    task,
    RefreshScheduler.RetryIntervals(retryDelays, TimeUnit.SECONDS),
    executorService
), ResponseListener {
    override fun onSuccess() {
        success()
    }

    override fun onFailure() {
        onRetry()
    }

    private companion object {
        val retryDelays = longArrayOf(
            10L,20L,40L, 80L, 160L, 300L
        )
    }
}
