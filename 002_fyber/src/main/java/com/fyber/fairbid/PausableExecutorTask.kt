/*
 * Wraps a task so that running it either hands the task to the executor now or, while the app
 * pause signal is set, waits for the next resume and submits it then. Dependencies bundles an
 * activity provider and an executor, exposed as their interface types.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.PauseSignal
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.ContextReference

import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor

class PausableExecutorTask(
    private val task: Runnable,
    pauseSignal: AppPauseSignal,
    private val executor: ExecutorService
) : Runnable {
    private val pauseSignal: PauseSignal = pauseSignal

    override fun run() {
        if (pauseSignal.paused.get()) {
            // While paused, defer the task until the signal resumes
            pauseSignal.listeners.add(object : PauseSignal.Listener {
                override fun onPause(signal: PauseSignal) {
                }

                override fun onResume(signal: PauseSignal) {
                    // The listener removes itself first, so the task is submitted once and not
                    // again on later resumes.
                    signal.listeners.remove(this)
                    executor.execute(task)
                }
            })
        } else {
            executor.execute(task)
        }
    }

    class Dependencies(
        activityProvider: ContextReference,
        executor: ScheduledThreadPoolExecutor,
    ) {
        val activityProvider: ActivityProvider = activityProvider
        val executor: ExecutorService = executor
    }
}
