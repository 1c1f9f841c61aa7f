/*
 * The schedule of a banner's refreshes: every interval seconds, up to the refresh limit (no limit
 * when it is zero or less). A new banner starts the count over.
 */
package com.fyber.fairbid

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

internal class RefreshCallback(
    private val bannerView: BannerView2,
    private val intervalSeconds: Int,
    private val refreshLimit: Int
) : Backoff {
    private val refreshes = AtomicInteger(0)

    override fun currentDelayMillis(): Long = TimeUnit.SECONDS.toMillis(intervalSeconds.toLong())

    override fun increment() {
        refreshes.incrementAndGet()
    }

    override fun reset() {
        refreshes.set(0)
    }

    val isLimitReached: Boolean
        get() = refreshLimit in 1..refreshes.get()
}
