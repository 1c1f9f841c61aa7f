/*
 * Translates BIGO rewarded-ad interaction callbacks into signals on the shared AdDisplay, logging
 * each one under a fixed tag first. Opening and errors both land on the display event stream, as
 * success or as failure. Impression, close and reward each set their own listener to true, and
 * every click is pushed as an event on the click stream.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.RewardAdInteractionListener

class BidoRewardedInteractionListener(
    private val adDisplay: AdDisplay
) : RewardAdInteractionListener {

    private val listenerTag = "BidoAdsRewardedAdInteractionListener"

    override fun onAdError(error: AdError) {
        Logger.debug("$listenerTag - onAdError: ${error.code} ${error.message}")
        // Converts the SDK error into a display-failure result on the same stream that onAdOpened
        // uses for success.
        adDisplay.displayEventStream.sendEvent(DisplayResult(error.toDisplayResultError()))
    }

    override fun onAdImpression() {
        Logger.debug("$listenerTag - onAdImpression")
        adDisplay.billableImpressionListener.set(true)
    }

    override fun onAdClicked() {
        Logger.debug("$listenerTag - onAdClicked")
        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdOpened() {
        Logger.debug("$listenerTag - onAdOpened")
        adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onAdClosed() {
        Logger.debug("$listenerTag - onAdClosed")
        adDisplay.closeListener.set(true)
    }

    override fun onAdRewarded() {
        Logger.debug("$listenerTag - onAdRewarded")
        adDisplay.rewardListener.set(true)
    }
}
