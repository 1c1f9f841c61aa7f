/*
 * The states of an exchange fallback: created, auction requested, auction filled or not, its fill
 * expired or shown (consumed), and the loading of the fill into the Marketplace adapter with its
 * outcome. A change to a state outside allowedNextStates is refused. isAvailable tells whether
 * there is a fill that can still be loaded and shown. The order is read by ordinal: the states at
 * 0, 1, 2 and 5 (filled, not filled, expired, shown) are the settled ones FallbackStateObserver
 * releases pending listeners on.
 */
package com.fyber.fairbid

enum class AuctionState(val isAvailable: Boolean) {
    FILL(true),
    NO_FILL(false),
    EXPIRED(false),
    INITIALIZED(false),
    REQUESTING(false),
    CONSUMED(false),
    LOADING(true),
    LOADED(true),
    NOT_LOADED(false);

    val allowedNextStates: Set<AuctionState>
        get() = when (this) {
            INITIALIZED -> setOf(REQUESTING)
            REQUESTING -> setOf(FILL, NO_FILL)
            FILL -> setOf(LOADING, EXPIRED, CONSUMED)
            LOADING -> setOf(LOADED, NOT_LOADED, EXPIRED, CONSUMED)
            LOADED -> setOf(EXPIRED, CONSUMED)
            NOT_LOADED -> setOf(EXPIRED, CONSUMED)
            NO_FILL, EXPIRED, CONSUMED -> emptySet()
        }
}
