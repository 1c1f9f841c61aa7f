/*
 * Shows a loaded Google rewarded ad through the activity-based cached-ad lifecycle. When the
 * adapter has ad transparency enabled for rewarded ads, show first registers the activity
 * interceptor for lifecycle callbacks. It then builds a listener tied to this ad's AdDisplay and
 * sets it both as the full-screen content callback and as the show listener. The show call itself
 * runs on the UI executor. isAvailable always reports true.
 */
package com.fyber.fairbid

import android.app.Activity
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.abstr.ActivityRequiredCachedAd
import com.fyber.fairbid.sdk.mediation.adapter.google.GoogleBaseNetworkAdapter
import com.google.android.gms.ads.rewarded.RewardedAd
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

class RewardedCachedAd(
    private val rewardedAd: RewardedAd,
    activityProvider: ActivityProvider,
    private val uiExecutor: ExecutorService,
    private val activityInterceptor: ActivityInterceptor,
    private val adapter: GoogleBaseNetworkAdapter<*, *>,
    executor: ScheduledExecutorService,
    val shortNameForTag: String
) : ActivityRequiredCachedAd(
    AdDisplay.newBuilder().supportsBillableImpressionCallback(true).build(),
    activityProvider,
    executor
) {
    /**
     * The tag prefix keeps log lines apart for each adapter that uses this class.
     */
    private val tag = shortNameForTag + "RewardedCachedAd"

    override fun show(activity: Activity) {
        LogHelper.log(StringBuilder(), tag, " - show() called")

        if (adapter.isAdTransparencyEnabledFor(Constants.AdType.REWARDED)) {
            activityProvider.addActivityLifecycleCallbacks(activityInterceptor)
        }

        val rewardedAdShowListener = RewardedAdShowListener(
            activityProvider,
            activityInterceptor,
            adDisplay,
            shortNameForTag
        )

        // The callback is set before the show is posted to the UI executor, so it is already in
        // place when the show runs.
        rewardedAd.fullScreenContentCallback = rewardedAdShowListener
        uiExecutor.execute {
            rewardedAd.show(activity, rewardedAdShowListener)
        }
    }

    override fun isAvailable(): Boolean {
        return true
    }
}
