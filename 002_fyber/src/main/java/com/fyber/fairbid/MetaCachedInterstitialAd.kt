/*
 * Wraps a Meta interstitial for the cached-ad base class. Its readiness is whether the ad has
 * loaded. When the ad is not loaded, show emits NOT_READY on the display stream. Either way, show
 * returns the same AdDisplay.
 */
package com.fyber.fairbid

import com.facebook.ads.InterstitialAd
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger

class MetaCachedInterstitialAd(
    val interstitialAd: InterstitialAd,
    val adDisplay: AdDisplay,
) : BaseCachedAd() {

    override fun isAvailable(): Boolean {
        return interstitialAd.isAdLoaded
    }

    override fun show(): AdDisplay {
        Logger.debug("MetaCachedInterstitialAd - show() called")
        if (!interstitialAd.isAdLoaded) {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        } else {
            interstitialAd.show()
        }
        return adDisplay
    }

}
