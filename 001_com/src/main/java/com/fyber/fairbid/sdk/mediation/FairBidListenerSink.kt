/*
 * Where the mediation start is reported: the app's listeners, each network adapter that started,
 * failed or takes too long, and the mediation as a whole.
 */
package com.fyber.fairbid.sdk.mediation

import com.fyber.fairbid.AdapterErrorCode
import com.fyber.fairbid.ads.FairBidListener
import com.fyber.fairbid.ads.mediation.MediationStartedListener
import com.fyber.fairbid.mediation.abstr.NetworkAdapter

interface FairBidListenerSink {
    var listener: MediationStartedListener?
    var fairBidListener: FairBidListener?

    fun onAdapterStarted(adapter: NetworkAdapter)
    fun onAdapterFailedToStart(network: String, reason: AdapterErrorCode)
    fun onAdapterFailedToStart(adapter: NetworkAdapter, reason: AdapterErrorCode)
    fun onAdapterTakingTooLongToStart(adapter: NetworkAdapter, startTimeout: Long)
    fun onMediationStarted()
    fun onMediationFailedToStart(errorMessage: String, errorCode: Int)
}
