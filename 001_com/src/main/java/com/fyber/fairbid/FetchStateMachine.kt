/*
 * One fetch of a network adapter instance: the options it was started with, when it started, how
 * long an unanswered fetch may be joined by later requests (the "no response cache", given in
 * seconds), its MachineState, the ad it produced and the future its FetchResult completes.
 * State changes go through transitionTo, which refuses moves the current state does not allow,
 * so each outcome is set at most once.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.mediation.abstr.CachedAd

class FetchStateMachine(
    val options: FetchOptions,
    val resultFactory: FetchResult.Factory,
    val startTime: Long,
    noResponseCacheInSeconds: Int
) {
    /**
     * In milliseconds; a negative value makes any fetch still running count as overdue.
     */
    val noResponseCacheWindow: Long = noResponseCacheInSeconds * 1000L

    val fetchFuture: SettableFuture<FetchResult> = SettableFuture.create()

    @get:Synchronized
    @set:Synchronized
    var cachedAd: CachedAd? = null

    @get:Synchronized
    var state: MachineState = MachineState.init
        private set

    val currentState: MachineState
        get() = state

    @Synchronized
    fun transitionTo(newState: MachineState): Boolean {
        if (newState !in state.allowedNextStates) {
            return false
        }
        state = newState
        return true
    }
}
