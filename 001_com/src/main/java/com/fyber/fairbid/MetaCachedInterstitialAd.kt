/*
 * Wraps a loaded Meta interstitial as a cached ad whose single AdDisplay is returned from every
 * show call. When the ad is not loaded, show reports NOT_READY through that display; otherwise it
 * starts the Meta show. Availability mirrors the loaded flag.
 */
package com.fyber.fairbid

import com.facebook.ads.InterstitialAd
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger

class MetaCachedInterstitialAd(
        val interstitialAd: InterstitialAd
) : MetaCachedAd() {

    internal val adDisplay: AdDisplay = AdDisplay.newBuilder()
            .supportsBillableImpressionCallback(true)
            .build()

    override fun show(): AdDisplay {
        Logger.debug("MetaCachedInterstitialAd - show() called")

        if (!interstitialAd.isAdLoaded) {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        } else {
            interstitialAd.show()
        }

        return adDisplay
    }

    override fun isAvailable(): Boolean {
        return interstitialAd.isAdLoaded
    }
}
