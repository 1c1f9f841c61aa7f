/*
 * Reruns a task on a scheduled executor with delays of 10, 20, 40, 80, 160 and 300 seconds, and
 * calls successCallback when the listener's onSuccess fires; onFailure schedules the next run.
 */
package com.fyber.fairbid

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

internal class BackoffRetryTask(
    task: Runnable,
    executorService: ScheduledExecutorService,
    private val successCallback: () -> Unit
) : RefreshTimer(task, ArrayBackoff(retryDelays, TimeUnit.SECONDS), executorService), ResponseListener {
    override fun onSuccess() = successCallback()

    override fun onFailure() = onRetry()

    companion object {
        val retryDelays: LongArray = longArrayOf(10, 20, 40, 80, 160, 300)
    }
}
