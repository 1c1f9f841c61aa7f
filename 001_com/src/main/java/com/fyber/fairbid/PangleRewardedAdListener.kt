/*
 * Relays Pangle rewarded ad interaction callbacks to the adapter's AdDisplay. A show becomes a
 * display success, a click becomes a click event, a dismissal becomes the close signal, and an
 * earned reward becomes the reward signal.
 */
package com.fyber.fairbid

import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger

internal class PangleRewardedAdListener(private val pangleRewardedAdapter: PangleRewardedAdapter) : PAGRewardedAdInteractionListener {
    override fun onAdShowed() {
        pangleRewardedAdapter.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onAdClicked() {
        pangleRewardedAdapter.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdDismissed() {
        pangleRewardedAdapter.adDisplay.closeListener.set(true)
    }

    override fun onUserEarnedReward(rewardItem: PAGRewardItem) {
        Logger.debug("PangleRewardedAdShowListener - onUserEarnedReward triggered with rewardItem containing rewardAmount = ${rewardItem.rewardAmount} for ${rewardItem.rewardName}")
        pangleRewardedAdapter.adDisplay.rewardListener.set(true)
    }

    /**
     * A failed reward is ignored, so this class leaves the reward listener unset.
     */
    override fun onUserEarnedRewardFail(code: Int, msg: String?) {
    }
}
