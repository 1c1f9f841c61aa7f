/*
 * Clears a pending request entry from the loader context once the tracked ad reaches the
 * available, clicked, unavailable or displayed state.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants

class CachedAdStateListener(
    private val registry: MediationLoaderContext,
    private val adKey: Pair<Constants.AdType, Int>
) : AdStateTracker.AdStateListener {
    override fun onStateChanged(
        oldState: AdStateTracker.AdState,
        newState: AdStateTracker.AdState
    ) {
        when (newState) {
            AdStateTracker.AdState.AD_STATE_AVAILABLE,
            AdStateTracker.AdState.AD_STATE_CLICKED,
            AdStateTracker.AdState.AD_STATE_UNAVAILABLE,
            AdStateTracker.AdState.AD_STATE_DISPLAYED -> {
                // Removes the entry under adKey and detaches this listener from the removed
                // object; if no entry is present, nothing happens.
                registry.requestMap.remove(adKey)?.removeListener(this)
            }
            else -> {
                // Do nothing
            }
        }
    }
}
