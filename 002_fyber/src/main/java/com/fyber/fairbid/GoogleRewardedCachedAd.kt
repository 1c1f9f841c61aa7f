/*
 * Shows a cached Google rewarded ad. When ad transparency is enabled for rewarded ads, it first
 * registers the activity interceptor as a screen interceptor with the activity provider. It then
 * builds one RewardedAdShowListener, sets it as the ad's full-screen content callback, and passes
 * it as the reward listener to show(), which runs on the UI executor.
 */
package com.fyber.fairbid

import android.app.Activity
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.sdk.mediation.adapter.google.GoogleBaseNetworkAdapter
import com.google.android.gms.ads.rewarded.RewardedAd
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

class GoogleRewardedCachedAd(
    private val rewardedAd: RewardedAd,
    activityProvider: ActivityProvider,
    private val uiExecutor: ExecutorService,
    private val activityInterceptor: ActivityResumeHandler,
    private val adapter: GoogleBaseNetworkAdapter<*, *>,
    executor: ScheduledExecutorService,
    private val shortNameForTag: String,
    adDisplay: AdDisplay
) : AbstractCachedAd(adDisplay, activityProvider, executor) {
    private val cachedAdName = "${shortNameForTag}RewardedCachedAd"

    override fun showInActivity(activity: Activity) {
        Logger.debug("$cachedAdName - show() called")
        // The interceptor is added only when transparency is on for rewarded ads, and it is added
        // before show() is queued on the UI executor.
        if (adapter.isAdTransparencyEnabledFor(Constants.AdType.REWARDED)) {
            activityProvider.addScreenInterceptor(activityInterceptor)
        }
        val rewardedAdShowListener =
            RewardedAdShowListener(
                activityProvider,
                activityInterceptor,
                adDisplay,
                shortNameForTag
            )
        // One listener instance acts both as the full-screen content callback and as the reward
        // listener passed to show() below.
        rewardedAd.fullScreenContentCallback = rewardedAdShowListener
        // show() is posted to the UI executor rather than run on the calling thread, so this
        // method returns before the ad is shown.
        uiExecutor.execute {
            rewardedAd.show(activity, rewardedAdShowListener)
        }
    }

    override fun isAvailable(): Boolean = true
}
