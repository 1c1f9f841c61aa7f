/*
 * Adapts an Android Handler to ExecutorService. Every submit and execute posts the work to the
 * handler and returns at once, and submit results arrive later through a SettableFuture. Runnables
 * are wrapped in CrashHandlingRunnable with the optional errorHandler. Callables run directly, and
 * runCallableAndSetFuture sends their failures to errorHandler. The lifecycle methods do nothing
 * and report that the service is never shut down or terminated.
 */
package com.fyber.fairbid

import android.os.Handler
import com.fyber.fairbid.common.concurrency.SettableFuture
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

class HandlerExecutorService internal constructor(
    private val handler: Handler,
    private val errorHandler: CrashHandler?
) : ExecutorService {

    /**
     * The returned future is unset until the handler's thread reaches the posted block.
     */
    override fun <T : Any?> submit(task: Callable<T>): Future<T> {
        val future = SettableFuture.create<T>()
        handler.post {
            runCallableAndSetFuture(task, this@HandlerExecutorService, future)
        }
        return future
    }

    override fun <T : Any?> submit(task: Runnable, result: T): Future<T> {
        val future = SettableFuture.create<T>()
        val wrappedTask = CrashHandlingRunnable(task, errorHandler)
        handler.post {
            runRunnableAndSetFuture(wrappedTask, future, result)
        }
        return future
    }

    override fun submit(task: Runnable): Future<*> {
        // A plain Runnable's future resolves to true once it has run.
        return submit(task, true)
    }

    override fun execute(command: Runnable) {
        handler.post(CrashHandlingRunnable(command, errorHandler))
    }

    override fun shutdown() {}

    override fun shutdownNow(): MutableList<Runnable> {
        return mutableListOf()
    }

    override fun isShutdown(): Boolean {
        return false
    }

    override fun isTerminated(): Boolean {
        return false
    }

    override fun awaitTermination(timeout: Long, unit: TimeUnit): Boolean {
        return false
    }

    override fun <T : Any?> invokeAll(
        tasks: MutableCollection<out Callable<T>>
    ): MutableList<Future<T>> {
        throw RuntimeException("not implemented")
    }

    override fun <T : Any?> invokeAll(
        tasks: MutableCollection<out Callable<T>>,
        timeout: Long,
        unit: TimeUnit
    ): MutableList<Future<T>> {
        throw RuntimeException("not implemented")
    }

    override fun <T : Any?> invokeAny(tasks: MutableCollection<out Callable<T>>): T {
        throw RuntimeException("not implemented")
    }

    override fun <T : Any?> invokeAny(tasks: MutableCollection<out Callable<T>>, timeout: Long, unit: TimeUnit): T {
        throw RuntimeException("not implemented")
    }

    companion object {

        /**
         * On success the result is stored. If call() throws, errorHandler.handleError sees the
         * throwable first. If handleError itself throws an Exception, that exception goes into the
         * future in place of the original. Otherwise the original is rethrown, and it is stored if
         * it is an Exception. A non-Exception Throwable propagates out of the posted block and
         * leaves the future unset.
         */
        private fun <T : Any?> runCallableAndSetFuture(
            task: Callable<T>,
            executor: HandlerExecutorService,
            future: SettableFuture<T>
        ) {
            val result: T
            try {
                result = task.call()
            } catch (t: Throwable) {
                executor.errorHandler?.let {
                    try {
                        it.handleError(t)
                    } catch (e: Exception) {
                        future.setException(e)
                        return
                    }
                }
                try {
                    throw t
                } catch (e: Exception) {
                    future.setException(e)
                    return
                }
            }
            // If storing the result fails, the future holds that exception instead.
            try {
                future.set(result)
            } catch (e: Exception) {
                future.setException(e)
            }
        }

        private fun <T : Any?> runRunnableAndSetFuture(
            task: Runnable,
            future: SettableFuture<T>,
            result: T
        ) {
            // No try/catch here: any error handling comes from the CrashHandlingRunnable wrapper
            // built in submit.
            task.run()
            future.set(result)
        }
    }
}
