/*
 * Shows an ironSource demand-only interstitial for one instance id. When the SDK has nothing
 * ready, it reports NOT_READY through its AdDisplay.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Logger
import com.ironsource.mediationsdk.IronSource

internal class IronSourceCachedInterstitialAd(
    val instance: String,
    val activityProvider: ActivityProvider,
    private val interstitialListener: IronSourceCachedInterstitialListener,
    val adDisplay: AdDisplay = AdDisplay.newBuilder().build()
) : CachedInterstitialAdBase() {

    override fun show(): AdDisplay {
        Logger.debug("IronSourceCachedInterstitialAd - show() called")
        val adDisplay = adDisplay
        if (!IronSource.isISDemandOnlyInterstitialReady(instance)) {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        } else {
            // The ad is put into the listener's cachedAds under its instance before
            // the show call, so it is already registered when the SDK starts reporting on that
            // instance.
            interstitialListener.cachedAds.put(instance, this)
            IronSource.showISDemandOnlyInterstitial(instance)
        }
        return adDisplay
    }

    /**
     * Readiness is asked of the SDK on every read rather than cached.
     */
    override fun isAvailable(): Boolean = IronSource.isISDemandOnlyInterstitialReady(instance)
}
