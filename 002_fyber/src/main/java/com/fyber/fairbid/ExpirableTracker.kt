/*
 * Keeps one expiry wrapper per auction data in a concurrent map and creates each one lazily,
 * registering an ExpiryListener bound to this tracker and that auction data.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Utils
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledThreadPoolExecutor

internal class ExpirableTracker(
    private val executorService: ScheduledThreadPoolExecutor,
    private val clockHelper: Utils.ClockHelper
) {

    private val expirableMap = ConcurrentHashMap<AuctionData, ExpirableObjectWrapper>()

    /**
     * Returns the stored wrapper if there is one; otherwise returns null when expirationTime is
     * zero or negative.
     */
    fun getOrCreateExpiryTimer(expirable: AuctionData): ExpirableObjectWrapper? {
        var wrapper = expirableMap[expirable]

        // Only expirables with a positive expiration time get a timer
        if (wrapper == null && expirable.expirationTime() > 0L) {
            wrapper =
                ExpirableObjectWrapper(expirable, clockHelper, executorService)

            expirableMap[expirable] = wrapper
            wrapper.addListener(ExpiryListener(this@ExpirableTracker, expirable))
        }

        return wrapper
    }
}
