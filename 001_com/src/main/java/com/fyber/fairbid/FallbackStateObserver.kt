/*
 * Acts as a property delegate for an auction state that starts at INITIALIZED. It rejects any
 * change to a state outside the old state's allowedNextStates. After an accepted change, it
 * completes the pending callbacks of the fallback's state listeners for certain target states.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class FallbackStateObserver(
    private val exchangeFallback: ExchangeFallback2
) : ObservableProperty<AuctionState>(AuctionState.INITIALIZED) {

    /**
     * Returning false keeps the old value and skips afterChange, so only allowed transitions are
     * logged and notify listeners.
     */
    override fun beforeChange(
        property: KProperty<*>,
        oldValue: AuctionState,
        newValue: AuctionState
    ): Boolean = newValue in oldValue.allowedNextStates

    override fun afterChange(
        property: KProperty<*>,
        oldValue: AuctionState,
        newValue: AuctionState
    ) {
        Logger.debug("ExchangeFallback - state from [$oldValue] to [$newValue]")
        // Iterates over a copy, so listeners added or removed while callbacks complete do not
        // disturb the loop. The cast requires every listener to be a PendingFallbackListener.
        exchangeFallback.stateListeners.toMutableList().forEach {
            val listener = it as PendingFallbackListener
            // The states at ordinals 0, 1, 2 and 5 release the listener's pending callback
            when (newValue.ordinal) {
                // Removing before completing means each callback completes at most once; a key
                // already removed gives null and nothing happens.
                0, 1, 2, 5 -> listener.exchangeFallback.pendingCallbacks.remove(listener.key)
                    ?.complete(listener)

                else -> {
                    // Keep waiting
                }
            }
        }
    }

}
