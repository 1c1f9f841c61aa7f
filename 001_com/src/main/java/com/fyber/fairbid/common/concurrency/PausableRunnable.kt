/*
 * A task that runs only while its pause signal is not paused: run() performs runTask() at once,
 * or, while the signal is paused, on the executor at the next resume.
 */
package com.fyber.fairbid.common.concurrency

import com.fyber.fairbid.ExecutorRunnable
import java.util.concurrent.ScheduledExecutorService

abstract class PausableRunnable(
    private val pauseSignal: PauseSignal,
    private val executor: ScheduledExecutorService
) : Runnable {

    abstract fun runTask()

    final override fun run() {
        if (pauseSignal.paused.get()) {
            ExecutorRunnable(Runnable { runTask() }, pauseSignal, executor).run()
        } else {
            runTask()
        }
    }
}
