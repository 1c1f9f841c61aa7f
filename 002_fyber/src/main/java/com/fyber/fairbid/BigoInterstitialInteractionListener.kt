/*
 * Translates Bigo interstitial callbacks into AdDisplay signals. Errors become a failed display
 * result and opening becomes SUCCESS, while impression, click and close set or send their matching
 * flags.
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

    private val tag = "BigoAdsInterstitialAdInteractionListener"

    /**
     * The Bigo error is mapped to a display error through BigoAdsErrors before it goes onto the
     * display event stream.
     */
    override fun onAdError(error: AdError) {
        Logger.debug("$tag - onAdError: ${error.code} ${error.message}")
        adDisplay.displayEventStream.sendEvent(
            DisplayResult(
                BigoAdsErrors.toDisplayError(error)
            )
        )
    }

    override fun onAdImpression() {
        LogHelper.debug(StringBuilder(), tag, " - onAdImpression")
        // Impressions mark the display billable; opening alone does not.
        adDisplay.billableImpressionListener.set(true)
    }

    override fun onAdClicked() {
        LogHelper.debug(StringBuilder(), tag, " - onAdClicked")
        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdOpened() {
        LogHelper.debug(StringBuilder(), tag, " - onAdOpened")
        adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onAdClosed() {
        LogHelper.debug(StringBuilder(), tag, " - onAdClosed")
        adDisplay.closeListener.set(true)
    }
}
