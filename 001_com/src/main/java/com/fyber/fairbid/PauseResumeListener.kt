/*
 * Runs a task once on resume, first unregistering from the signal so later resumes do not rerun
 * it.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.PauseSignal

class PauseResumeListener(
    private val task: ExecutorRunnable,
) : PauseListener {
    override fun onPause(pauseSignal: BasePauseSignal) = Unit

    override fun onResume(pauseSignal: BasePauseSignal) {
        (pauseSignal as PauseSignal).listeners.remove(this);

        task.executor.execute(task.runnable);
    }
}
