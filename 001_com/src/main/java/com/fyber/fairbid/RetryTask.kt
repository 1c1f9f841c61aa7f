/*
 * One pending automatic retry of a placement: when it runs, it requests the placement again with a
 * copy of the failed request marked as automatic. Cancelling drops the pending run, so that it can
 * be scheduled afresh.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.request.MediationRequest
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor

internal class RetryTask(
    val mediationRequest: MediationRequest,
    val overrideConfigSetting: Boolean,
    private val autoRequest: AutoRequest,
    val executorService: ScheduledThreadPoolExecutor
) {
    /**
     * The scheduled run; null until scheduled and after cancelTask.
     */
    @Volatile
    var future: ScheduledFuture<*>? = null

    val isCancelled: Boolean
        get() = future == null

    val retryRunnable = Runnable {
        autoRequest.handleRequest(MediationRequest(mediationRequest).apply { setAutoRequest() })
    }

    fun cancelTask() {
        future?.cancel(false)
        future = null
    }
}
