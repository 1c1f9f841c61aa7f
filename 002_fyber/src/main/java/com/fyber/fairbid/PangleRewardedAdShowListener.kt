/*
 * Forwards Pangle rewarded-ad interaction callbacks to the adapter: shown, clicked and dismissed
 * map to impression, click and close. An earned reward is logged with its amount and name before
 * the adapter is told to reward.
 */
package com.fyber.fairbid

import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener
import com.fyber.fairbid.internal.Logger

class PangleRewardedAdShowListener(private val pangleRewardedAdapter: PangleRewardedAdapter) :
    PAGRewardedAdInteractionListener {
    override fun onAdShowed() {
        pangleRewardedAdapter.onImpression()
    }

    override fun onAdClicked() {
        pangleRewardedAdapter.onClick()
    }

    override fun onAdDismissed() {
        pangleRewardedAdapter.onClose()
    }

    override fun onUserEarnedReward(rewardItem: PAGRewardItem) {
        Logger.debug("PangleRewardedAdShowListener - onUserEarnedReward triggered with rewardItem containing rewardAmount = ${rewardItem.rewardAmount} for ${rewardItem.rewardName}")
        pangleRewardedAdapter.onReward()
    }

    /**
     * No adapter method is called for a failed reward.
     */
    override fun onUserEarnedRewardFail(code: Int, message: String?) {
    }
}
