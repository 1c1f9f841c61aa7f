/*
 * Callback through which an adapter reports that its start succeeded, or failed with a message.
 */
package com.fyber.fairbid.mediation.adapter

interface NetworkAdapterStartListener {
    fun onStarted()

    fun onFailedToStart(errorMessage: String)
}
