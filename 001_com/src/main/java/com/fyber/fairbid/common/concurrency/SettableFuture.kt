/*
 * A future that its producer completes once, with a value or an exception. Listeners added with
 * their executor hear the outcome once; a listener added after completion runs right away on its
 * executor.
 */
package com.fyber.fairbid.common.concurrency

import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

open class SettableFuture<V> protected constructor() : Future<V> {

    fun interface Listener<V> {
        fun onComplete(result: V?, error: Throwable?)
    }

    private val done = CountDownLatch(1)
    private val listeners = mutableListOf<Pair<Listener<V>, Executor>>()
    private var value: V? = null
    private var exception: Throwable? = null
    @Volatile private var cancelled = false

    open fun set(value: V?): Boolean = complete(value, null)

    open fun setException(throwable: Throwable): Boolean = complete(null, throwable)

    private fun complete(value: V?, throwable: Throwable?, cancel: Boolean = false): Boolean {
        val toNotify: List<Pair<Listener<V>, Executor>>
        synchronized(this) {
            if (isDone) return false
            this.value = value
            this.exception = throwable
            this.cancelled = cancel
            done.countDown()
            toNotify = listeners.toList()
            listeners.clear()
        }
        toNotify.forEach { (listener, executor) -> notify(listener, executor) }
        return true
    }

    fun addListener(listener: Listener<V>, executor: Executor) {
        synchronized(this) {
            if (!isDone) {
                listeners.add(listener to executor)
                return
            }
        }
        notify(listener, executor)
    }

    /**
     * Runs the runnable on the executor once the future completes, whatever its outcome.
     */
    fun addListener(listener: Runnable, executor: Executor) =
        addListener(Listener<V> { _, _ -> listener.run() }, executor)

    private fun notify(listener: Listener<V>, executor: Executor) {
        executor.execute { listener.onComplete(value, exception) }
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        return complete(null, CancellationException(), true)
    }

    override fun isCancelled(): Boolean = cancelled

    override fun isDone(): Boolean = done.count == 0L

    override fun get(): V? {
        done.await()
        return result()
    }

    override fun get(timeout: Long, unit: TimeUnit): V? {
        if (!done.await(timeout, unit)) throw TimeoutException()
        return result()
    }

    private fun result(): V? {
        exception?.let { throw if (it is CancellationException) it else ExecutionException(it) }
        return value
    }

    /**
     * The value when the future completed with one, else the default; never waits.
     */
    fun getValueOrDefault(defaultValue: V?): V? =
        if (isDone && exception == null) value else defaultValue

    companion object {
        @JvmStatic
        fun <V> create(): SettableFuture<V> = SettableFuture()
    }
}
