/*
 * Translates Bigo rewarded-ad interaction callbacks into AdDisplay signals and logs each one at
 * debug level. Errors and opens go to the display event stream, as a mapped error or SUCCESS.
 * Clicks go to the click stream, while impression, close and reward each set their own listener to
 * true.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.RewardAdInteractionListener

class BidoRewardedAdListener(private val adDisplay: AdDisplay) : RewardAdInteractionListener {

    override fun onAdError(adError: AdError) {
        Logger.debug("BidoAdsRewardedAdInteractionListener - onAdError: ${adError.code} ${adError.message}")
        // The Bigo error is converted through toDisplayResultError, so display consumers receive a
        // display-result error instead of the raw AdError.
        adDisplay.displayEventStream.sendEvent(DisplayResult(adError.toDisplayResultError()))
    }

    override fun onAdImpression() {
        Logger.debug("BidoAdsRewardedAdInteractionListener - onAdImpression")
        // The impression is what marks the display as billable, not the open.
        adDisplay.billableImpressionListener.set(true)
    }

    override fun onAdClicked() {
        Logger.debug("BidoAdsRewardedAdInteractionListener - onAdClicked")
        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdOpened() {
        Logger.debug("BidoAdsRewardedAdInteractionListener - onAdOpened")
        adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onAdClosed() {
        Logger.debug("BidoAdsRewardedAdInteractionListener - onAdClosed")
        adDisplay.closeListener.set(true)
    }

    override fun onAdRewarded() {
        Logger.debug("BidoAdsRewardedAdInteractionListener - onAdRewarded")
        adDisplay.rewardListener.set(true)
    }
}
