/*
 * A scheduled pool with a core size of 10 that wraps every task in an exception-reporting wrapper
 * bound to the given CrashHandler before passing it to the base executor. When work is refused
 * after shutdown, each entry point logs the refusal instead of throwing. In that case schedule
 * returns an EmptyScheduledFuture, the submit overloads return a new SettableFuture, and execute
 * returns nothing.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Logger
import java.util.concurrent.Callable
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class WrappingScheduledExecutor(private val exceptionHandler: CrashHandler) :
    ScheduledThreadPoolExecutor(10) {

    override fun schedule(
        r: Runnable,
        delay: Long,
        unit: TimeUnit
    ): ScheduledFuture<*> {
        // The wrapper is what gets scheduled, so failures inside r reach exceptionHandler; on
        // rejection, the empty future receives the original r.
        val wrapped = ExceptionReportingRunnable(r, exceptionHandler)
        return try {
            super.schedule(wrapped, delay, unit)
        } catch (e: RejectedExecutionException) {
            Logger.error("Runnable rejected because executor is shut down")
            // A stand-in future is returned instead of rethrowing
            EmptyScheduledFuture(r)
        }
    }

    override fun submit(r: Runnable): Future<*> {
        return try {
            super.submit(ExceptionReportingRunnable(r, exceptionHandler))
        } catch (e: RejectedExecutionException) {
            Logger.error("Runnable rejected because executor is shut down")
            // Nothing in this class completes this future, so it never carries a result from the
            // refused task.
            SettableFuture.create<Any?>()
        }
    }

    override fun <T> submit(task: Callable<T>): Future<T> {
        return try {
            super.submit(ExceptionReportingCallable(task, exceptionHandler))
        } catch (e: RejectedExecutionException) {
            Logger.error("Runnable rejected because executor is shut down")
            SettableFuture.create()
        }
    }

    override fun <T> submit(task: Runnable, result: T): Future<T> {
        return try {
            super.submit(ExceptionReportingRunnable(task, exceptionHandler), result)
        } catch (e: RejectedExecutionException) {
            Logger.error("Runnable rejected because executor is shut down")
            SettableFuture.create()
        }
    }

    override fun execute(r: Runnable) {
        try {
            super.execute(ExceptionReportingRunnable(r, exceptionHandler))
        } catch (e: RejectedExecutionException) {
            // The rejection is swallowed, so the caller gets no signal beyond the log line.
            Logger.error("Runnable rejected because executor is shut down")
        }
    }
}
