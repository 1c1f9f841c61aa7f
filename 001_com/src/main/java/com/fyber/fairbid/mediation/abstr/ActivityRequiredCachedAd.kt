/*
 * Defers showing a cached ad until a foreground activity exists. show() either displays at once on
 * the provider's current activity, or marks the AdDisplay as waiting, watches its display event
 * stream and registers itself as a foreground-activity listener. The first non-null activity
 * reported then triggers the real show. A TIMEOUT display result unregisters the listener instead.
 */
package com.fyber.fairbid.mediation.abstr

import android.app.Activity
import com.fyber.fairbid.EventStreamUtils
import com.fyber.fairbid.ForegroundActivityListener
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ActivityProvider
import java.util.concurrent.ScheduledExecutorService

/** Shows the ad on the current foreground activity, or waits for the [ActivityProvider]
 * to report one when the [show] call happens while there is no foreground activity **/
abstract class ActivityRequiredCachedAd(
    val adDisplay: AdDisplay,
    val activityProvider: ActivityProvider,
    val executor: ScheduledExecutorService
) : CachedAd, ForegroundActivityListener {

    /**
     * Set only through show(callback) and never cleared, so it also fires on later show() calls,
     * always just before the abstract show(activity) runs.
     */
    private var onActualShowPerformed: ((AdDisplay) -> Unit)? = null

    abstract fun show(activity: Activity)

    fun show(onActualShowPerformed: (AdDisplay) -> Unit): AdDisplay {
        this.onActualShowPerformed = onActualShowPerformed
        return show()
    }

    override fun show(): AdDisplay {
        val currentForegroundActivity = activityProvider.getForegroundActivity()
        if (currentForegroundActivity != null) {
            onActualShowPerformed?.invoke(adDisplay)
            show(currentForegroundActivity)
        } else {
            adDisplay.isWaitingForActivity = true
            // A TIMEOUT result arriving on this stream unregisters the listener, so a late
            // activity can no longer trigger showing.
            EventStreamUtils.listen(adDisplay.displayEventStream, executor) {
                onDisplayResult(this, it)
            }
            activityProvider.addOnForegroundActivityChangedListener(this)
        }
        return adDisplay
    }

    override fun onForegroundActivityChanged(
        activityProvider: ActivityProvider,
        foregroundActivity: Activity?
    ) {
        foregroundActivity?.let {
            // Unregisters first so that later activity changes cannot show the ad a second time.
            activityProvider.removeOnForegroundActivityChangedListener(this)

            onActualShowPerformed?.invoke(adDisplay)
            adDisplay.isWaitingForActivity = false
            show(it)
        }
    }

    companion object {

        @JvmStatic
        fun onDisplayResult(cachedAd: ActivityRequiredCachedAd, displayResult: DisplayResult) {
            if (displayResult.error?.errorType == DisplayResult.ErrorType.TIMEOUT) {
                cachedAd.activityProvider.removeOnForegroundActivityChangedListener(cachedAd)
            }
        }
    }

}
