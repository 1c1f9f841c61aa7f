/*
 * Forwards marketplace rewarded-ad callbacks to the cached ad's display object. A show becomes a
 * success display event and a click becomes a click event. A reward completes the reward listener
 * with true, and a close completes the close listener. Show errors are ignored.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdShowError
import com.fyber.marketplace.fairbid.bridge.MarketplaceRewardedDisplayEventsListener

internal class CachedRewardedAdListener(
    private val cachedRewardedAd: CachedRewardedAd
) : MarketplaceRewardedDisplayEventsListener {
    override fun onShow() {
        cachedRewardedAd.apply {
            Logger.debug("MarketplaceCachedRewardedAd - onImpression() called")
            adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
        }
    }

    override fun onShowError(adError: MarketplaceAdShowError) {
    }

    override fun onClick() {
        cachedRewardedAd.apply {
            Logger.debug("MarketplaceCachedRewardedAd - onClick() called")
            adDisplay.clickEventStream.sendEvent(true)
        }
    }

    override fun onClose() {
        cachedRewardedAd.apply {
            Logger.debug("MarketplaceCachedRewardedAd - onClose() called")
            // A close that was not preceded by a reward completes the reward listener with false,
            // so anyone waiting still gets an answer. The isDone check keeps an earlier true from
            // onReward from being set a second time.
            if (!adDisplay.rewardListener.isDone) {
                adDisplay.rewardListener.set(false)
            }
            adDisplay.closeListener?.set(true)
        }
    }

    override fun onReward() {
        cachedRewardedAd.apply {
            Logger.debug("MarketplaceCachedRewardedAd - onReward() called")
            adDisplay.rewardListener?.set(true)
        }
    }
}
