/*
 * Maps a nullable Boolean to a TriState, with null becoming UNDEFINED.
 */
package com.fyber.fairbid

internal object TriStateUtils {

    @JvmStatic
    fun Boolean?.toTriState(): TriState {
        return when (this) {
            true -> TriState.TRUE
            false -> TriState.FALSE
            null -> TriState.UNDEFINED
        }
    }
}
