/*
 * Keeps the adapter's interceptedActivity pointed at Chartboost's impression activity by watching
 * activity lifecycle callbacks.
 */
package com.fyber.fairbid

import android.app.Activity
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.sdk.mediation.adapter.chartboost.ChartboostAdapter
import java.lang.ref.SoftReference

internal class ChartboostActivityTracker(
    private val adapter: ChartboostAdapter
) : AbstractCallbackListener() {
    override fun onActivityResumed(activity: Activity) {
        // Only an exact localClassName match counts. A SoftReference lets the activity be
        // garbage-collected without this tracker keeping it alive.
        if (listOf("com.chartboost.sdk.view.CBImpressionActivity").contains(activity.localClassName)) {
            Logger.warn("ChartboostAdapter [Snoopy] - onActivityResumed: $activity - setting most current ad activity")
            adapter.interceptedActivity = SoftReference(activity)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (listOf("com.chartboost.sdk.view.CBImpressionActivity").contains(activity.localClassName)) {
            Logger.warn("ChartboostAdapter [Snoopy] - onActivityDestroyed: $activity, clearing the reference")
            // clear empties the existing reference but leaves the field set, so readers must check
            // get() for null.
            adapter.interceptedActivity?.clear()
        }
    }
}
