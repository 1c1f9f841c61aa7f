/*
 * Translates Bigo interstitial interaction callbacks into the shared AdDisplay signals: errors and
 * opens go to the display event stream, impressions mark the billable-impression listener, clicks
 * go to the click stream, and closes complete the close listener. Each callback logs before it
 * signals.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdInteractionListener

internal class BigoInterstitialInteractionListener(
        private val adDisplay: AdDisplay
) : AdInteractionListener {

    override fun onAdError(error: AdError) {
        Logger.debug("BigoAdsInterstitialAdInteractionListener - onAdError: ${error.code} ${error.message}")
        // The Bigo error is mapped through toDisplayResultError, so the display stream carries a
        // failed DisplayResult rather than SUCCESS.
        adDisplay.displayEventStream.sendEvent(DisplayResult(error.toDisplayResultError()))
    }

    override fun onAdImpression() {
        Logger.debug("BigoAdsInterstitialAdInteractionListener - onAdImpression")
        adDisplay.billableImpressionListener.set(true)
    }

    override fun onAdClicked() {
        Logger.debug("BigoAdsInterstitialAdInteractionListener - onAdClicked")
        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdOpened() {
        Logger.debug("BigoAdsInterstitialAdInteractionListener - onAdOpened")
        adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onAdClosed() {
        Logger.debug("BigoAdsInterstitialAdInteractionListener - onAdClosed")
        adDisplay.closeListener.set(true)
    }
}
