/*
 * Forwards marketplace rewarded-ad display events to the cached ad's AdDisplay. A show reports
 * SUCCESS, clicks go to the click stream, and rewards and closes complete the reward and close
 * listeners.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdShowError
import com.fyber.marketplace.fairbid.bridge.MarketplaceRewardedDisplayEventsListener

internal class MarketplaceRewardedAdListener(
    private val cachedRewardedAd: MarketplaceCachedRewardedAd
) : MarketplaceRewardedDisplayEventsListener {

    override fun onShow() {
        Logger.debug("MarketplaceCachedRewardedAd - onImpression() called")
        cachedRewardedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onShowError(adError: MarketplaceAdShowError) {
    }

    override fun onClick() {
        Logger.debug("MarketplaceCachedRewardedAd - onClick() called")
        cachedRewardedAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onClose() {
        Logger.debug("MarketplaceCachedRewardedAd - onClose() called")
        // If onReward has not completed the reward listener by the time of closing, it is
        // completed with false, so a close always leaves a reward outcome in place.
        if (!cachedRewardedAd.adDisplay.rewardListener.isDone) {
            cachedRewardedAd.adDisplay.rewardListener.set(false)
        }
        cachedRewardedAd.adDisplay.closeListener?.set(true)
    }

    override fun onReward() {
        Logger.debug("MarketplaceCachedRewardedAd - onReward() called")
        cachedRewardedAd.adDisplay.rewardListener?.set(true)
    }

}
