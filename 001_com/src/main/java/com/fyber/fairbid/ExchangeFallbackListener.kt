/*
 * Bound to one placement's entry (ad type, placement id) in the shared exchange fallback map.
 * Each time the fallback settles it checks the state: once the fallback can no longer give a fill
 * (no fill, expired or shown) it takes the fallback out of the map, so the placement's next
 * request starts a new one; otherwise it waits for the next settled state.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants
import java.util.concurrent.CompletableFuture

internal class ExchangeFallbackListener(
    private val dependencies: MediationDependencies,
    override val key: Pair<Constants.AdType, Int>
) : PendingFallbackListener {

    override val exchangeFallback: ExchangeFallback2 = dependencies.requestMap[key] as ExchangeFallback2

    init {
        awaitSettledState()
    }

    private fun awaitSettledState() {
        if (exchangeFallback.state in listOf(AuctionState.NO_FILL, AuctionState.EXPIRED, AuctionState.CONSUMED)) {
            dependencies.requestMap.remove(key, exchangeFallback)
            return
        }
        val settled = CompletableFuture<Any>().also {
            it.thenRun { awaitSettledState() }
        }
        exchangeFallback.pendingCallbacks[key] = settled
        if (exchangeFallback.state in listOf(AuctionState.NO_FILL, AuctionState.EXPIRED, AuctionState.CONSUMED)) {
            settled.complete(Unit)
        }
    }
}
