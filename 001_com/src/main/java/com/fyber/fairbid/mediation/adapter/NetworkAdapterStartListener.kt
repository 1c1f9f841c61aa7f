/*
 * Callback through which an adapter reports the end of its startup, either as success or as a
 * failure with a message.
 */
package com.fyber.fairbid.mediation.adapter

interface NetworkAdapterStartListener {
    /**
     * Called when the network finished having been adapted with success
     */
    fun onStarted()

    /**
     * Called when there was a fatal problem trying to boot-start the network adapted
     */
    fun onFailedToStart(errorMessage: String)
}
