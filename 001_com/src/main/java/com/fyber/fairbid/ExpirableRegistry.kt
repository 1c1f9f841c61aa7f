/*
 * Creates and caches one expiration timer per auction data in a concurrent map. Each new timer is
 * given a listener holding this registry and its data.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Utils
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * Manages creation of [AuctionExpirationTimer]s for [AuctionData]s.
 */
internal class ExpirableRegistry(
    private val executorService: ScheduledThreadPoolExecutor,
    private val clockHelper: Utils.ClockHelper
) {

    val expirableCache = ConcurrentHashMap<AuctionData, AuctionExpirationTimer>()

    /**
     * Gets the timer associated with the [expirable]. If this is the first time
     * that the object is passed to the function, it creates and returns a timer.
     * If there's no timer because it has an invalid expiration time, null is returned.
     */
    fun getTimerFor(expirable: AuctionData) : AuctionExpirationTimer? {

        // Cached timers are returned unchanged. Data whose expiration time is zero or less gets no
        // timer and is not cached, so each later call checks it again.
        val timer = expirableCache[expirable] ?:
            expirable
                .takeIf { auctionData -> auctionData.ttl() > 0 }
                ?.run {

                    AuctionExpirationTimer(this, clockHelper, executorService).also { newTimer ->
                        expirableCache[this] = newTimer

                        // The listener is attached only when the timer is first created, never on
                        // cache hits.
                        newTimer.addListener(RegistryTimerListener(this@ExpirableRegistry, this))
                    }

                }

        return timer
    }
}
