/*
 * Runs a task on an executor, but only while the app is in the foreground: when the foreground
 * signal is paused, the task waits for the next resume and then runs once.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.PauseSignal
import java.util.concurrent.Executor

class ExecutorRunnable(
    private val task: Runnable,
    private val foregroundState: PauseSignal,
    private val executor: Executor
) : Runnable {

    override fun run() {
        if (foregroundState.paused.get()) {
            foregroundState.listeners.add(object : PauseSignal.PauseListener {
                override fun onPause(pauseSignal: PauseSignal) = Unit

                override fun onResume(pauseSignal: PauseSignal) {
                    pauseSignal.listeners.remove(this)
                    executor.execute(task)
                }
            })
        } else {
            executor.execute(task)
        }
    }
}
