/*
 * Receives the outcome of a fallback run: the request result of the fallback fill, or null when
 * no fallback mode found one.
 */
package com.fyber.fairbid

fun interface FallbackCallback {
    fun onResult(requestResult: PlacementRequestResult?)
}
