/*
 * Reports a HyBid rewarded ad's callbacks to its HyBidCachedRewardedAd: a load completes the fetch
 * future with the cached ad or with the mapped failure; open, click, reward and close go to its
 * display, and a close without a reward settles the reward as not granted.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import net.pubnative.lite.sdk.rewarded.HyBidRewardedAd

internal class HyBidRewardedListener(
    private val cachedAd: HyBidCachedRewardedAd,
    private val listenerHelper: HyBidListenerHelper
) : HyBidRewardedAd.Listener {

    var rewardedAd: HyBidRewardedAd? = null

    override fun onRewardedLoaded() {
        Logger.debug("HyBidCachedRewardedAd - onLoad() triggered")
        cachedAd.fetchResult.set(DisplayableFetchResult(cachedAd))
    }

    override fun onRewardedLoadFailed(error: Throwable?) {
        Logger.debug("HyBidCachedRewardedAd - onLoadError() triggered - $error")
        cachedAd.fetchResult.set(DisplayableFetchResult(listenerHelper.toFetchFailure(error)))
    }

    override fun onRewardedOpened() {
        Logger.debug("HyBidCachedRewardedAd - onImpression() triggered")
        cachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onRewardedClick() {
        Logger.debug("HyBidCachedRewardedAd - onClick() triggered")
        cachedAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onReward() {
        Logger.debug("HyBidCachedRewardedAd - onReward() triggered")
        cachedAd.adDisplay.rewardListener.set(true)
    }

    override fun onRewardedClosed() {
        Logger.debug("HyBidCachedRewardedAd - onClose() triggered")
        if (!cachedAd.adDisplay.rewardListener.isDone) {
            cachedAd.adDisplay.rewardListener.set(false)
        }
        cachedAd.adDisplay.closeListener.set(true)
    }
}
