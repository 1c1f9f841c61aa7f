/*
 * The shared Ogury cached-ad listener is extended with reward handling for rewarded ads. Any
 * onAdRewarded callback completes the rewardListener with true. The reward's name and value are
 * only logged.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.ogury.ed.OguryOptinVideoAdListener
import com.ogury.ed.OguryReward

internal class OguryCachedRewardedAdListener(
    fetchResult: SettableFuture<DisplayableFetchResult>,
    cachedRewardedAd: OguryCachedRewardedAd
) : OguryCachedAdListener<OguryCachedRewardedAd>(fetchResult, cachedRewardedAd), OguryOptinVideoAdListener {

    override fun onAdRewarded(reward: OguryReward) {
        Logger.debug(("OguryAdapter - onAdRewarded - Currency ${reward.name} with value ${reward.value}"))
        Logger.debug("OguryCachedRewardedAd - onCompletion() called")
        cachedAd.adDisplay.rewardListener.set(true)
        Logger.debug("OguryCachedRewardedAd - onReward()")
    }
}
