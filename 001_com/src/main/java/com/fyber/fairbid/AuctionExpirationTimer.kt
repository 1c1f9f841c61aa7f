/*
 * Tracks a BaseAdResponse's time to live and tells ExpirationListeners whether it expired or is
 * still active. A future is bound with a delay equal to the time left until createdAt plus ttl.
 * Its completion, run on the executor, drives onExpired, which notifies and clears the pending
 * listeners. Listeners added after completion are answered immediately from the finished future.
 */
package com.fyber.fairbid

import com.fyber.fairbid.BenchmarkLogger.formatTimestamp
import com.fyber.fairbid.common.concurrency.FutureBinder
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class AuctionExpirationTimer(
    val expirable: BaseAdResponse,
    private val clockHelper: Utils.ClockHelper,
    executorService: ScheduledThreadPoolExecutor
) {
    private val listeners = mutableListOf<ExpirationListener>()
    /**
     * The delay is computed once, at construction. For example, createdAt 1,000 and ttl 500 with
     * the clock at 1,200 give a 300 ms delay.
     */
    val handle = SettableFuture.create<Void>().let { hack ->
        val dueDate = expirable.createdAt + expirable.ttl()
        val expirationIn = dueDate - clockHelper.currentTimeMillis
        FutureBinder
            .bind(hack, executorService, expirationIn, TimeUnit.MILLISECONDS)
            .also {
                it.addListener(
                    { _, exception ->
                        onExpired(
                            exception
                        )
                    },
                    executorService
                )
            }
    }

    fun addListener(listener: ExpirationListener) {
        synchronized(listeners) {
            if (!handle.isDone) {
                listeners.add(listener)
                return
            }
        }
        // A finished handle answers the listener directly. A normal get means active, a timeout
        // error means expired, and any other error also counts as active.
        if (handle.isDone) {
            val exception = try {
                handle.get()
                listener.onActive()
                null
            } catch (e: Throwable) {
                e
            }
            if (exception != null) {
                if (FutureBinder.isTimeoutError(exception)) {
                    listener.onExpired()
                } else {
                    listener.onActive()
                }
            }
        } else {
            listeners.add(listener)
        }
    }

    private fun onExpired(exception: Throwable?) {
        if (FutureBinder.isTimeoutError(exception)) {
            Logger.debug(
                "ExpirableObjectWrapper - AuctionData - " +
                        "Expiration reached - " +
                        "started at " + expirable.createdAt.formatTimestamp() +
                        " for " + expirable.ttl().formatTimestamp()
            )
        } else {
            // Remaining time is recomputed here only for the log message. Ending before the due
            // date is treated as a cancellation.
            val remaining: Long =
                expirable.createdAt + expirable.ttl() - clockHelper.currentTimeMillis
            Logger.debug(
                "ExpirableObjectWrapper - AuctionData - " +
                        "Canceling the expiration - " +
                        "started at " + expirable.createdAt.formatTimestamp() +
                        " for " + expirable.ttl().formatTimestamp() +
                        ", remaining time " + remaining.formatTimestamp() +
                        " "
            )
        }
        // The list is copied and cleared before the callbacks run. Each pending listener is
        // therefore notified once, and the loop never iterates a list that is being changed.
        val listenersCopy = synchronized(listeners) {
            listeners.toList().also { listeners.clear() }
        }
        listenersCopy.forEach {
            if (FutureBinder.isTimeoutError(exception)) {
                it.onExpired()
            } else {
                it.onActive()
            }
        }
    }
}
