/*
 * Holds a loaded rewarded ad until the mediation layer shows it. It forwards every show-time event
 * and the reward to an AdDisplay created with billable-impression support.
 */
package com.fyber.fairbid.sdk.mediation.adapter.nextgen

import android.app.Activity
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.ActivityRequiredCachedAd
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd
import java.util.concurrent.ScheduledExecutorService

class NextGenRewardedCachedAd(private val rewardedAd: RewardedAd, activityProvider: ActivityProvider, scheduledExecutorService: ScheduledExecutorService) :
    ActivityRequiredCachedAd(
        activityProvider = activityProvider,
        executor = scheduledExecutorService,
        adDisplay = AdDisplay.newBuilder()
            .supportsBillableImpressionCallback(true)
            .build()) {
    /**
     * The same listener is installed as the event callback and also passed to show as the reward
     * listener. It is installed first so that no early event is missed.
     */
    override fun show(activity: Activity) {
        Logger.debug("NextGenRewardedCachedAd - Show called")
        val nextGenRewardedAdEventListener = NextGenRewardedAdEventListener(adDisplay)
        rewardedAd.setAdEventCallback(nextGenRewardedAdEventListener)
        rewardedAd.show(activity,nextGenRewardedAdEventListener)
    }

    /**
     * Always true, because nothing here tracks expiry or an earlier display.
     */
    override fun isAvailable(): Boolean {
        return true
    }
}
