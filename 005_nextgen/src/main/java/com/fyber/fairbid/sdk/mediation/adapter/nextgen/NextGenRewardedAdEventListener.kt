/*
 * Turns the rewarded ad's show-time callbacks into signals on the shared AdDisplay: reward, click,
 * close, display success or failure, and billable impression. One instance serves as both the ad's
 * event callback and its reward listener, so a single show call routes every signal to the same
 * AdDisplay.
 */
package com.fyber.fairbid.sdk.mediation.adapter.nextgen

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.rewarded.OnUserEarnedRewardListener
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardItem
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback

class NextGenRewardedAdEventListener(private val adDisplay: AdDisplay) :
    RewardedAdEventCallback, OnUserEarnedRewardListener {

    /**
     * The reward amount is only logged, and any reward marks the ad as rewarded.
     */
    override fun onUserEarnedReward(reward: RewardItem) {
        Logger.debug("NextGenRewardedAdEventListener - onUserEarnedReward - value -> ${reward.amount}")
        adDisplay.rewardListener.set(true)
    }

    override fun onAdClicked() {
        Logger.debug("NextGenRewardedAdEventListener - onAdClicked")
        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdDismissedFullScreenContent() {
        Logger.debug("NextGenRewardedAdEventListener - onAdDismissedFullScreenContent")
        adDisplay.closeListener.set(true)
    }

    /**
     * Every show failure maps to INTERNAL_ERROR with the SDK message and no further cause.
     */
    override fun onAdFailedToShowFullScreenContent(fullScreenContentError: FullScreenContentError) {
        Logger.debug("NextGenRewardedAdEventListener - onAdFailedToShowFullScreenContent - error -> $fullScreenContentError")
        adDisplay.displayEventStream.sendEvent(
            DisplayResult(
                DisplayResult.Error(
                    DisplayResult.ErrorType.INTERNAL_ERROR,
                    fullScreenContentError.message,
                    null
                )
            )
        )
    }

    /**
     * Pairs with the cached ad, which builds its AdDisplay with billable-impression support
     * enabled.
     */
    override fun onAdImpression() {
        Logger.debug("NextGenRewardedAdEventListener - onAdImpression")
        adDisplay.billableImpressionListener.set(true)
    }

    override fun onAdShowedFullScreenContent() {
        Logger.debug("NextGenRewardedAdEventListener - onAdShowedFullScreenContent")
        adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }
}
