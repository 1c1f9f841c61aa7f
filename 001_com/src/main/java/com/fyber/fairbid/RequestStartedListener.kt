/*
 * Called by a placement request once its fetch has started, with the id it reports.
 */
package com.fyber.fairbid

fun interface RequestStartedListener {
    fun onRequestStarted(id: Int)
}
