/*
 * Ends one crash report once the events server answered: on delivery the stored copy of the crash
 * event is dropped and the report's own executor is shut down. The caller's post-report runnable
 * runs after every answer; after a failure the stored copy is kept and the executor stays up for
 * the retries of the send task.
 */
package com.fyber.fairbid

import java.util.concurrent.ExecutorService

internal class CrashReportCompletionCallback(
    private val crashReportHandler: CrashReportHandler,
    private val postReportRunnable: Runnable?,
    private val executorService: ExecutorService
) : ResponseListener {

    override fun onSuccess() {
        crashReportHandler.crashReportUtils.clearPersisted()
        postReportRunnable?.run()
        executorService.shutdown()
    }

    override fun onFailure() {
        postReportRunnable?.run()
    }
}
