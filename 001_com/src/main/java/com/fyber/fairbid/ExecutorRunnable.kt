/*
 * Runs a task on an executor, but only while the app is in the foreground: when the foreground
 * signal is paused, a PauseResumeListener runs the task once on the next resume.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.PauseSignal
import java.util.concurrent.Executor

class ExecutorRunnable(
    val runnable: Runnable,
    private val foregroundState: PauseSignal,
    val executor: Executor
) : Runnable {

    override fun run() {
        if (foregroundState.paused.get()) {
            foregroundState.listeners.add(PauseResumeListener(this))
        } else {
            executor.execute(runnable)
        }
    }
}
