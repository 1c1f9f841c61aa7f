/*
 * Moves the owning ExchangeFallback2 to AuctionState.EXPIRED on expiry; a stop while still active does nothing.
 */
package com.fyber.fairbid

class StateExpiryHandler(val owner: ExchangeFallback2) :
    ExpirationListener {
    override fun onExpired() {
        owner.state = AuctionState.EXPIRED
    }

    override fun onActive() {

    }
}
