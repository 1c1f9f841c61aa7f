/*
 * Attached to every timer the ExpirableRegistry creates: once the timer has ended, either way,
 * its auction data is dropped from the registry's cache.
 */
package com.fyber.fairbid

internal class RegistryTimerListener(
    private val registry: ExpirableRegistry,
    private val auctionData: AuctionData
) : ExpirationListener {
    override fun onExpired() {
        registry.expirableCache.remove(auctionData)
    }

    override fun onActive() {
        registry.expirableCache.remove(auctionData)
    }
}
