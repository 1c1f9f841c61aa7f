/*
 * Start callbacks: whether mediation as a whole started, and each network that started or
 * failed to start (with the reason).
 */
package com.fyber.fairbid.ads.mediation

interface MediationStartedListener {
    fun mediationStarted()

    fun mediationFailedToStart(errorMessage: String, errorCode: Int)

    fun onNetworkStarted(network: MediatedNetwork)

    fun onNetworkFailedToStart(network: MediatedNetwork, errorMessage: String)
}
