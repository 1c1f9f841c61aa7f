/*
 * The placements that already had their fast first request in this process; a placement gets at
 * most one. Read and changed only while holding lock.
 */
package com.fyber.fairbid

object FastFirstRequestState {
    val lock = Any()

    val placementIds: MutableList<Int> = ArrayList()
}
