/*
 * Reports Unity Ads initialization to the adapter through its adapterStarted flag: true on
 * completion, false on failure.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.sdk.mediation.adapter.unityads.UnityAdsAdapter
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds

class UnityAdsInitializationListener(private val adapter: UnityAdsAdapter) :
    IUnityAdsInitializationListener {

    /**
     * Network successfully initialized.
     */
    override fun onInitializationComplete() {
        adapter.adapterStarted.set(true)
    }

    /**
     * Network initialization failed.
     *
     * @param error   Enumerated error code of the error that occurred
     * @param message Description of the error that occurred
     */
    override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError, message: String) {
        // A failure is only logged, with the error name and SDK message, before the flag is
        // cleared; nothing is retried here.
        Logger.debug("UnityAdsAdapter - Network initialization failed - [${error.name}] \"$message\"")
        adapter.adapterStarted.set(false)
    }
}
