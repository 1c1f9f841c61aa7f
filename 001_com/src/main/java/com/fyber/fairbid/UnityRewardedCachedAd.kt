/*
 * Rewarded variant of UnityCachedAd that turns how a show ended into the reward result on its
 * AdDisplay. The show callback maps COMPLETED to true and SKIPPED to false.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Logger
import com.unity3d.ads.UnityAds

import java.util.concurrent.ScheduledExecutorService

internal class UnityRewardedCachedAd(
    placementId: String,
    activityProvider: ActivityProvider,
    executorService: ScheduledExecutorService
) : UnityCachedAd(placementId, activityProvider, AdDisplay.newBuilder().build(), executorService) {
    override val adLogTag: String = "UnityAdsRewardedCachedAd"

    override fun createShowCallback() =
        { showCompletionState: UnityAds.UnityAdsShowCompletionState ->
            onShowCompleted(showCompletionState)
        }

    override fun onAdClosed() {
        // Checking isDone keeps a completion reported before the close from being overwritten. A
        // close with no prior result sets false.
        if (!adDisplay.rewardListener.isDone) {
            adDisplay.rewardListener.set(false)
        }
        super.onAdClosed()
    }

    private fun onShowCompleted(showCompletionState: UnityAds.UnityAdsShowCompletionState) {
        adDisplay.rewardListener.set(
            when (showCompletionState) {
                UnityAds.UnityAdsShowCompletionState.SKIPPED -> false
                UnityAds.UnityAdsShowCompletionState.COMPLETED -> true
            }.also {
                Logger.debug("$adLogTag - onUserRewarded($it) called")
            })
    }
}
