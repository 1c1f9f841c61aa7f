/*
 * The states of a FetchStateMachine: a new machine starts in init, moves to fetching when its
 * network request starts, and ends in ready (a fill), failed or, once shown, shown; a ready ad
 * whose fill cache has expired is dirty.
 */
package com.fyber.fairbid

enum class MachineState {
    `init`,
    fetching,
    ready,
    dirty,
    failed,
    shown;

    /**
     * The states this one may move to; failed and shown are final.
     */
    val allowedNextStates: Set<MachineState>
        get() = when (this) {
            `init` -> setOf(fetching, failed)
            fetching -> setOf(ready, failed)
            ready -> setOf(dirty, shown, failed)
            dirty -> setOf(shown, failed)
            failed, shown -> emptySet()
        }
}
