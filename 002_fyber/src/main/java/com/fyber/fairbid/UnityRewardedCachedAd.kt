/*
 * Rewarded variant of UnityCachedAd that settles the display's reward future. The Unity
 * show-completion state decides the reward, and a close that arrives with no reward set records no
 * reward before the base close runs.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.unity3d.ads.UnityAds
import java.util.concurrent.ScheduledExecutorService

class UnityRewardedCachedAd(
    adDisplay: AdDisplay,
    activityProvider: ActivityProvider,
    placementId: String,
    executorService: ScheduledExecutorService
) : UnityCachedAd(adDisplay, activityProvider, placementId, executorService) {

    fun getAdType(): Constants.AdType = Constants.AdType.REWARDED

    override fun getCompletionCallback(): (UnityAds.UnityAdsShowCompletionState) -> Unit =
        { state: UnityAds.UnityAdsShowCompletionState ->
            when (state) {
                // COMPLETED grants the reward (true) and SKIPPED denies it (false).
                UnityAds.UnityAdsShowCompletionState.COMPLETED -> true
                UnityAds.UnityAdsShowCompletionState.SKIPPED -> false
            }.let { reward ->
                Logger.debug("UnityAdsRewardedCachedAd - onUserRewarded($reward) called")
                adDisplay.rewardListener.set(reward)
            }
        }

    override fun onClose() {
        // The isDone check keeps a reward already set by the completion callback from being
        // replaced with false.
        if (!adDisplay.rewardListener.isDone) {
            adDisplay.rewardListener.set(false)
        }
        super.onClose()
    }

    override fun getLoggerTag(): String = "UnityAdsRewardedCachedAd"
}
