/*
 * Helpers that chain SettableFutures: forwarding one outcome to another future, running code on
 * success, bounding a future by a timeout, waiting for several, and reading a value safely.
 */
package com.fyber.fairbid.common.concurrency

import com.fyber.fairbid.TimeoutWithUnitException
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.Executor

typealias FutureBinder = FutureUtils

object FutureUtils {

    /**
     * Completes target with source's outcome.
     */
    @JvmStatic
    fun <V> bind(source: SettableFuture<V>, target: SettableFuture<V>, executor: Executor) {
        source.addListener({ result, error ->
            if (error != null) target.setException(error) else target.set(result)
        }, executor)
    }

    @JvmStatic
    fun <V> bindTo(source: SettableFuture<V>, target: SettableFuture<V>, executor: Executor) =
        bind(source, target, executor)

    /**
     * Runs block once the future completes with a value (not with an exception).
     */
    @JvmStatic
    fun <V> bind(future: SettableFuture<V>, executor: Executor, block: () -> Unit) {
        future.addListener({ _, error -> if (error == null) block() }, executor)
    }

    @JvmStatic
    fun <V> addListener(future: SettableFuture<V>, executor: Executor, block: () -> Unit) = bind(future, executor, block)

    /**
     * Runs block once the future completes, whatever the outcome.
     */
    @JvmStatic
    fun <V> onCompletion(future: SettableFuture<V>, executor: Executor, block: () -> Unit) {
        future.addListener({ _, _ -> block() }, executor)
    }

    /**
     * A future with future's outcome, or a TimeoutWithUnitException when it is not done in time.
     */
    @JvmStatic
    fun <V> withTimeout(future: SettableFuture<V>, executor: ScheduledExecutorService, timeout: Long, unit: TimeUnit): SettableFuture<V> {
        val bound = SettableFuture.create<V>()
        bind(future, bound, executor)
        executor.schedule({ bound.setException(TimeoutWithUnitException(timeout, unit, "Timed out after $timeout $unit")) }, timeout, unit)
        return bound
    }

    @JvmStatic
    fun <V> bind(future: SettableFuture<V>, executor: ScheduledExecutorService, timeout: Long, unit: TimeUnit): SettableFuture<V> =
        withTimeout(future, executor, timeout, unit)

    /**
     * Fails the future itself with a TimeoutWithUnitException when it is not done in time.
     */
    @JvmStatic
    fun <V> addTimeout(future: SettableFuture<V>, executor: ScheduledExecutorService, timeout: Long, unit: TimeUnit) {
        executor.schedule({ future.setException(TimeoutWithUnitException(timeout, unit, "Timed out after $timeout $unit")) }, timeout, unit)
    }

    /**
     * A future that completes (with true) once every one of futures is done.
     */
    @JvmStatic
    fun whenAll(futures: Collection<SettableFuture<*>>, executor: Executor): SettableFuture<Boolean> {
        val all = SettableFuture.create<Boolean>()
        val remaining = AtomicInteger(futures.size)
        if (futures.isEmpty()) all.set(true)
        futures.forEach { future ->
            @Suppress("UNCHECKED_CAST")
            (future as SettableFuture<Any?>).addListener({ _, _ ->
                if (remaining.decrementAndGet() == 0) all.set(true)
            }, executor)
        }
        return all
    }

    @JvmStatic
    fun isTimeout(error: Throwable?): Boolean =
        error is TimeoutException || error?.cause is TimeoutException

    @JvmStatic
    fun isTimeoutError(error: Throwable?): Boolean = isTimeout(error)

    @JvmStatic
    fun isCancellation(error: Throwable?): Boolean =
        isTimeout(error) || error is CancellationException || error?.cause is CancellationException

    /**
     * The value of a done future that succeeded, else defaultValue; never waits.
     */
    @JvmStatic
    fun <V> getOrDefault(future: Future<V>, defaultValue: V): V =
        if (future.isDone) {
            try {
                future.get() ?: defaultValue
            } catch (e: ExecutionException) {
                defaultValue
            } catch (e: CancellationException) {
                defaultValue
            }
        } else {
            defaultValue
        }

    @JvmStatic
    fun <V> getValue(future: Future<V>, defaultValue: V): V = getOrDefault(future, defaultValue)

    @JvmStatic
    fun <V> getSafe(future: Future<V>, defaultValue: V): V = getOrDefault(future, defaultValue)
}
