/*
 * Wraps a Bigo interstitial as a cached ad. show either attaches an interaction listener and shows
 * the ad, or sends EXPIRED when the ad has expired. Every call returns the same AdDisplay.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.mediation.abstr.CachedAd
import sg.bigo.ads.api.InterstitialAd

internal class BigoCachedInterstitialAd2(
    private val interstitialAd: InterstitialAd
) : CachedAd {

    /**
     * Created once per wrapper, so all display events for this ad go through one stream that
     * supports billable impression callbacks.
     */
    private val adDisplay: AdDisplay = AdDisplay.newBuilder()
        .supportsBillableImpressionCallback(true)
        .build()

    private val TAG = "BigoAdsCachedInterstitialAd"

    override fun isAvailable(): Boolean = !interstitialAd.isExpired

    override fun show(): AdDisplay {
        LogHelper.log(StringBuilder(), TAG, " - show()")
        if (isAvailable()) {
            // The listener is set before show() so that callbacks raised during the show reach
            // adDisplay.
            interstitialAd.setAdInteractionListener(BigoInterstitialInteractionListener(adDisplay))
            interstitialAd.show()
        } else {
            LogHelper.log(StringBuilder(), TAG, " - ad is expired")
            adDisplay.displayEventStream.sendEvent(DisplayResult.EXPIRED)
        }
        return adDisplay
    }
}
