/*
 * Forwards Bigo banner interaction callbacks to an AdDisplay. Impressions set the
 * billable-impression signal and clicks are sent as a click event. Errors, opens and closes are
 * only logged.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.Logger
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdInteractionListener

internal class BigoBannerInteractionListener(
    private val adDisplay: AdDisplay
) : AdInteractionListener {

    private val tag = "BigoAdsBannerInteractionListener"

    /**
     * Errors are logged only; the AdDisplay is not notified.
     */
    override fun onAdError(error: AdError) {
        Logger.debug("$tag - onAdError: ${error.code} ${error.message}")
    }

    override fun onAdImpression() {
        LogHelper.debug(StringBuilder(), tag, " - onAdImpression")
        // The impression callback is what marks the banner display as billable.
        adDisplay.billableImpressionListener.set(true)
    }

    override fun onAdClicked() {
        LogHelper.debug(StringBuilder(), tag, " - onAdClicked")
        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdOpened() {
        LogHelper.debug(StringBuilder(), tag, " - onAdOpened")
    }

    override fun onAdClosed() {
        LogHelper.debug(StringBuilder(), tag, " - onAdClosed")
    }
}
