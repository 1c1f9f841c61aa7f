/*
 * The states of an exchange fallback: created, auction requested, auction filled or not, its fill
 * expired or shown (consumed), and the loading of the fill into the Marketplace adapter with its
 * outcome. A change to a state outside allowedNextStates is refused. isAvailable tells whether
 * there is a fill that can still be loaded and shown.
 */
package com.fyber.fairbid

enum class AuctionState(val isAvailable: Boolean) {
    INITIALIZED(false),
    REQUESTING(false),
    FILL(true),
    NO_FILL(false),
    EXPIRED(false),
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
