/*
 * The action a public ad call runs once its string placement ID has parsed to a number.
 */
package com.fyber.fairbid

fun interface PlacementIdCallback {
    fun onPlacementId(placementId: Int)
}
