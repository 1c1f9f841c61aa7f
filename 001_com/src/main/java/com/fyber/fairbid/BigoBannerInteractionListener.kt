/*
 * Forwards Bigo banner interaction events to the shared AdDisplay. An impression marks the
 * billable impression, a click emits a click event, and errors, opens and closes are only logged.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.Logger
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdInteractionListener

internal class BigoBannerInteractionListener(
    private val adDisplay: AdDisplay
) : AdInteractionListener {

    override fun onAdError(error: AdError) {
        Logger.debug("BigoAdsBannerInteractionListener - onAdError: ${error.code} ${error.message}")
    }

    override fun onAdImpression() {
        Logger.debug("BigoAdsBannerInteractionListener - onAdImpression")

        // Setting this to true is what reports the impression as billable; no other callback here
        // touches it.
        adDisplay.billableImpressionListener.set(true)
    }

    override fun onAdClicked() {
        Logger.debug("BigoAdsBannerInteractionListener - onAdClicked")

        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdOpened() {
        Logger.debug("BigoAdsBannerInteractionListener - onAdOpened")
    }

    override fun onAdClosed() {
        Logger.debug("BigoAdsBannerInteractionListener - onAdClosed")
    }
}
