package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.ConcurrencyErrors
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * This class wraps an expirable object (AuctionData, ...) and manages the related expiration mechanism.
 *
 * Upon expiration, this class will notify its registered listeners.
 *
 * Listener registration is done through the [addListener] method.
 */
internal class ExpirableObjectWrapper(
    val expirable: Expirable,
    private val clockHelper: Utils.ClockHelper,
    executorService: ScheduledExecutorService
) {

    /**
     * Interface for listeners notified when the expirable times out.
     */
    interface ExpirationListener {
        /**
         * Called when the expirable expires.
         */
        fun onExpired()

        /**
         * Called when the expirable's expiration is cancelled.
         */
        fun onCancelled()
    }

    /**
     * Listeners are held only until expiration resolves. After that, addListener notifies them
     * directly.
     */
    private val listeners = ArrayList<ExpirationListener>()

    /**
     * This future completes when the expiration time is reached or when the expiration is cancelled.
     * Results are handled by [onExpirationResult].
     */
    private val expirationFuture: SettableFuture<Void> =
        SettableFuture.create<Void>().let { future ->
            ConcurrencyErrors.withTimeout(
                future,
                executorService,
                expirable.expiresAt() - clockHelper.currentTimeMillis,
                TimeUnit.MILLISECONDS
            ).also {
                // The result handler runs on executorService, so listener callbacks happen on that
                // executor rather than on the caller's thread.
                ConcurrencyErrors.addListener(it, executorService, SettableFuture.Listener<Void> { result, error ->
                    onExpirationResult(result, error)
                })
            }
        }

    private fun onExpirationResult(result: Void?, error: Throwable?) {
        // Only a timeout error counts as expiry. Any other completion, whether a result or a
        // different error, is treated as a cancellation.
        val isExpired = ConcurrencyErrors.isTimeout(error)

        if (isExpired) {
            expirable.name()
            Logger.debug("ExpirableObjectWrapper - AuctionData - Expiration reached - started at ${expirable.startTime().formatTime()} for ${expirable.duration().formatTime()}")
        } else {
            // For example, with expiresAt at 10000 and now at 7000, remainingTime is 3000 ms.
            val remainingTime = expirable.expiresAt() - clockHelper.currentTimeMillis
            expirable.name()
            Logger.debug("ExpirableObjectWrapper - AuctionData - Canceling the expiration - started at ${expirable.startTime().formatTime()} for ${expirable.duration().formatTime()}, remaining time ${remainingTime.formatTime()} ")
        }

        // The list is copied and cleared before notifying, so each listener is called at most
        // once.
        val listenersCopy = synchronized(listeners) { listeners.toList().also { listeners.clear() } }
        listenersCopy.forEach { listener ->
            if (isExpired) {
                listener.onExpired()
            } else {
                listener.onCancelled()
            }
        }
    }

    /**
     * Adds a listener to be notified when the expirable expires.
     *
     * If the expiration is already set, the listener is notified immediately.
     *
     * @param listener The listener to be notified.
     */
    fun addListener(listener: ExpirationListener) {
        // Once the future is done, get() does not block. A normal return means cancellation, and a
        // timeout failure means expiry.
        synchronized(listeners) {
            if (expirationFuture.isDone) {
                runCatching {
                    expirationFuture.get()
                    // When the expiration is cancelled the future will return a null value
                    listener.onCancelled()
                }.onFailure { error ->
                    when {
                        ConcurrencyErrors.isTimeout(error) -> listener.onExpired()
                        else -> listener.onCancelled()
                    }
                }
            } else {
                listeners.add(listener)
            }
        }
    }
}
