/*
 * Wraps a Callable so that any Throwable it throws goes to the optional CrashHandler first and is
 * then rethrown unchanged to the caller.
 */
package com.fyber.fairbid

import java.util.concurrent.Callable

internal class ExceptionReportingCallable<T>(
    private val innerCallable: Callable<out T>,
    private val errorHandler: CrashHandler?
) : Callable<T> {
    override fun call(): T? {
        try {
            return innerCallable.call()
        } catch (t: Throwable) {
            if (errorHandler != null) {
                errorHandler.handleError(t)
            }
            throw t
        }
    }
}
