/*
 * Wraps a Runnable so that any Throwable it throws goes to the optional CrashHandler first and is
 * then rethrown unchanged to the caller.
 */
package com.fyber.fairbid

internal class ExceptionReportingRunnable(
    private val innerRunnable: Runnable,
    private val errorHandler: CrashHandler?
) : Runnable {
    override fun run() {
        try {
            innerRunnable.run()
        } catch (t: Throwable) {
            errorHandler?.handleError(t)
            throw t
        }
    }
}

/**
 * The name the main-thread executor gives the same wrapper.
 */
internal typealias CrashHandlingRunnable = ExceptionReportingRunnable
