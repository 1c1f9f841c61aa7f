/*
 * Shows a loaded Bigo interstitial and routes its interaction callbacks to the ad display. If the
 * ad has expired, it sends EXPIRED on the display stream instead.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.mediation.abstr.CachedAd
import sg.bigo.ads.api.InterstitialAd

internal class BigoAdsCachedInterstitialAd(
    private val interstitialAd: InterstitialAd,
    private val adDisplay: AdDisplay
) : CachedAd {
    private val logTag = "BigoAdsCachedInterstitialAd"

    override fun show(): AdDisplay {
        LogHelper.log(StringBuilder(), logTag, " - show()")
        if (isAvailable()) {
            // The listener is set before show() so that callbacks fired during showing reach
            // adDisplay.
            interstitialAd.setAdInteractionListener(BigoInterstitialInteractionListener(adDisplay))
            interstitialAd.show()
        } else {
            LogHelper.log(StringBuilder(), logTag, " - ad is expired")
            adDisplay.displayEventStream.sendEvent(DisplayResult.EXPIRED)
        }
        return adDisplay
    }

    /**
     * Availability depends only on the SDK's expiry flag, so an expired ad makes show() report
     * EXPIRED.
     */
    override fun isAvailable(): Boolean = !interstitialAd.isExpired
}
