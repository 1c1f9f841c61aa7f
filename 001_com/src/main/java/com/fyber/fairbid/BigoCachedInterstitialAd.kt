/*
 * Adapts a loaded Bigo banner ad to the CachedAd contract. show checks expiry first. A valid ad is
 * wrapped in a BigoBannerWrapper, gets an interaction listener bound to adDisplay, and a display
 * result carrying the wrapper is emitted. An expired ad emits EXPIRED instead.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.abstr.CachedAd
import sg.bigo.ads.api.AdSize
import sg.bigo.ads.api.BannerAd

class BigoCachedInterstitialAd(
    val bigoBannerAd: BannerAd,
    val adSize: AdSize,
    val screenUtils: ScreenUtils
) :
    CachedAd {
    /**
     * One AdDisplay per cached ad, with billable impression callbacks enabled. Every show call
     * emits on, and returns, this same instance.
     */
    val adDisplay: AdDisplay = AdDisplay.newBuilder()
        .supportsBillableImpressionCallback(true)
        .build()

    val logTag: String = "BigoAdsCachedInterstitialAd"

    override fun show(): AdDisplay {
        Logger.debug("$logTag - show()")
        if (isAvailable()) {
            val bigoBannerWrapper = BigoBannerWrapper(bigoBannerAd, adSize, screenUtils)
            // The listener is attached before the display event is sent, so interactions after
            // display reach adDisplay.
            bigoBannerAd.setAdInteractionListener(BigoBannerInteractionListener(adDisplay))
            adDisplay.displayEventStream.sendEvent(DisplayResult(bigoBannerWrapper))
        } else {
            Logger.debug("$logTag - ad is expired")
            adDisplay.displayEventStream.sendEvent(DisplayResult.EXPIRED)
        }
        return adDisplay
    }

    /**
     * Availability depends only on the Bigo ad not being expired.
     */
    override fun isAvailable(): Boolean {
        return !bigoBannerAd.isExpired
    }

}
