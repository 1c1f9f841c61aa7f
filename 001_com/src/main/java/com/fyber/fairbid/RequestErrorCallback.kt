/*
 * Receives the error when the mediation request behind a show fails. DisplayManager2 calls it; the
 * banner view passes one per auction.
 */
package com.fyber.fairbid

fun interface RequestErrorCallback {
    fun onRequestFailed(error: Throwable)
}
