/*
 * Told when the fetch of a requested placement has started, with the id the placement handler
 * reports.
 */
package com.fyber.fairbid

fun interface FetchCallback {
    fun call(id: Int)
}
