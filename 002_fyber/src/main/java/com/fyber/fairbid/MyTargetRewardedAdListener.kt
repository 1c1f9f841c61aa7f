/*
 * Turns rewarded-ad callbacks into state on the cached ad. Load outcomes complete the fetchResult
 * future, either with the cached ad itself or with a NO_FILL failure. Click, display, reward and
 * dismiss callbacks feed the AdDisplay streams and listeners.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.my.target.ads.Reward
import com.my.target.ads.RewardedAd
import com.my.target.common.models.IAdLoadingError

internal class MyTargetRewardedAdListener(val rewardedAd: MyTargetCachedRewardedAd,
                                 val fetchResult: SettableFuture<DisplayableFetchResult>
) : RewardedAd.RewardedAdListener {

    override fun onLoad(ad: com.my.target.ads.RewardedAd) {
        Logger.debug("MyTargetCachedRewardedAd - onLoad() triggered")
        // Completes the future with the wrapping cached ad rather than the loaded ad object, so
        // display goes through MyTargetCachedRewardedAd.
        fetchResult.set(DisplayableFetchResult(rewardedAd))
    }

    override fun onNoAd(error: IAdLoadingError, ad: com.my.target.ads.RewardedAd) {
        Logger.debug("MyTargetCachedRewardedAd - onError() triggered - ${error.message}.")
        // The ad is destroyed before the failure is published. Every load error maps to NO_FILL,
        // keeping only its message.
        rewardedAd.getRewardedAd().destroy()
        fetchResult.set(DisplayableFetchResult(FetchFailure(RequestFailure.NO_FILL, error.message)))
    }

    override fun onClick(ad: com.my.target.ads.RewardedAd) {
        Logger.debug("MyTargetCachedRewardedAd - onClick() triggered")
        rewardedAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onDismiss(ad: com.my.target.ads.RewardedAd) {
        Logger.debug("MyTargetCachedRewardedAd - onClose() triggered")

        // If no onReward came before the dismiss, the reward resolves to false. This happens
        // before closeListener is set, so anyone waiting on the close already sees the reward
        // outcome.
        if (!rewardedAd.adDisplay.rewardListener.isDone) {
            rewardedAd.adDisplay.rewardListener.set(false)
        }

        rewardedAd.getRewardedAd().destroy()
        rewardedAd.adDisplay.closeListener.set(true)
    }

    override fun onReward(reward: Reward, ad: com.my.target.ads.RewardedAd) {
        Logger.debug("MyTargetCachedRewardedAd - onCompletion() triggered with reward type ${reward.type}")
        // Sets true whatever reward.type is; the type is only logged.
        rewardedAd.adDisplay.rewardListener.set(true)
    }

    override fun onDisplay(ad: com.my.target.ads.RewardedAd) {
        Logger.debug("MyTargetCachedRewardedAd - onImpression() triggered")
        // Display is signalled as a plain success with no view attached.
        rewardedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }
}
