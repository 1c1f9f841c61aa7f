/*
 * Forwards BidMachine rewarded-ad callbacks to a BidMachineRewardedAdapter. Load and show are
 * chained: a successful load is shown at once if the ad allows it. Otherwise the load ends in a
 * NOT_READY display result. Load failures, show failures and expiry are each converted with
 * toDisplayResult and sent on the adapter's adDisplay.displayEventStream. Reward, impression,
 * click and close go straight to the matching adapter methods.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import io.bidmachine.rewarded.RewardedAd
import io.bidmachine.rewarded.RewardedListener
import io.bidmachine.utils.BMError

class BidMachineRewardedListener(
    private val rewardedAdapter: BidMachineRewardedAdapter
) : RewardedListener {
    override fun onAdLoaded(rewardedAd: RewardedAd) {
        Logger.debug("BidMachineRewardedListener - onAdLoaded")
        // When canShow is false nothing is shown; DisplayResult.NOT_READY is pushed to the display
        // stream instead.
        if (rewardedAd.canShow()) {
            rewardedAd.show()
        } else {
            val displayFailure = DisplayResult.NOT_READY
            Logger.debug("BidMachineRewardedAdapter - onShowError() called")
            rewardedAdapter.adDisplay.displayEventStream.sendEvent(displayFailure)
        }
    }

    override fun onAdRewarded(rewardedAd: RewardedAd) {
        Logger.debug("BidMachineRewardedListener - onAdRewarded")
        rewardedAdapter.onReward()
    }

    override fun onAdLoadFailed(rewardedAd: RewardedAd, error: BMError) {
        Logger.debug("BidMachineRewardedListener - onAdLoadFailed")
        // A load failure goes to the display stream, not to a fetch result, because loading here
        // exists only to show right away.
        val displayFailure = error.toDisplayResult()
        Logger.debug("BidMachineRewardedAdapter - onShowError() called")
        rewardedAdapter.adDisplay.displayEventStream.sendEvent(displayFailure)
    }

    override fun onAdImpression(rewardedAd: RewardedAd) {
        Logger.debug("BidMachineRewardedListener - onAdImpression")
        rewardedAdapter.onImpression()
    }

    override fun onAdShowFailed(rewardedAd: RewardedAd, error: BMError) {
        Logger.debug("BidMachineRewardedListener - onAdShowFailed")
        Logger.debug("BidMachineRewardedAdapter - onLoadError() called")
        val displayFailure = error.toDisplayResult()
        rewardedAdapter.adDisplay.displayEventStream.sendEvent(displayFailure)
    }

    override fun onAdClicked(rewardedAd: RewardedAd) {
        Logger.debug("BidMachineRewardedListener - onAdClicked")
        rewardedAdapter.onClick()
    }

    override fun onAdExpired(rewardedAd: RewardedAd) {
        Logger.debug("BidMachineRewardedListener - onAdExpired")
        // Expiry has no BMError of its own in this callback, so BMError.Expired is used to go
        // through the same toDisplayResult mapping.
        val loadError = BMError.Expired
        Logger.debug("BidMachineRewardedAdapter - onLoadError() called")
        val displayFailure = loadError.toDisplayResult()
        rewardedAdapter.adDisplay.displayEventStream.sendEvent(displayFailure)
    }

    /**
     * onClose runs whether or not finished is true; any reward has already come separately through
     * onAdRewarded.
     */
    override fun onAdClosed(rewardedAd: RewardedAd, finished: Boolean) {
        Logger.debug("BidMachineRewardedListener - onAdClosed")
        rewardedAdapter.onClose()
    }
}
