/*
 * Defers showing an ad until a foreground activity exists. show() asks the ActivityProvider first.
 * With an activity, it runs the stored callback and then the subclass's show(activity)
 * immediately. Without one, it marks the AdDisplay as waiting and registers itself as a
 * foreground-activity listener. It also subscribes to the display event stream, so a TIMEOUT
 * result unregisters the listener. The first non-null foreground activity then runs the same
 * callback-then-show sequence.
 */
package com.fyber.fairbid.mediation.abstr

import android.app.Activity
import com.fyber.fairbid.EventStreamSubscriber
import com.fyber.fairbid.ForegroundActivityListener
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.internal.ActivityProvider
import java.util.concurrent.ScheduledExecutorService

internal abstract class ActivityRequiredCachedAd(
    val adDisplay: AdDisplay,
    val activityProvider: ActivityProvider,
    val executor: ScheduledExecutorService
) : CachedAd, ForegroundActivityListener {

    /**
     * Set only by show(onActualShowPerformed) and never cleared, so later plain show() calls still
     * invoke it.
     */
    private var showCallback: ((AdDisplay) -> Unit)? = null

    abstract fun show(activity: Activity)

    fun show(onActualShowPerformed: (AdDisplay) -> Unit): AdDisplay {
        showCallback = onActualShowPerformed
        return show()
    }

    override fun show(): AdDisplay {
        // Check if activity is present
        val activity = activityProvider.foregroundActivity

        return if (activity == null) {
            adDisplay.waitingForActivity = true

            EventStreamSubscriber.subscribe(
                adDisplay.displayEventStream,
                executor,
                EventStream.EventListener<DisplayResult> { result ->
                    if (result.error?.errorType == DisplayResult.ErrorType.TIMEOUT) {
                        activityProvider.removeOnForegroundActivityChangedListener(this)
                    }
                }
            )

            activityProvider.addOnForegroundActivityChangedListener(this)

            adDisplay
        } else {
            showCallback?.invoke(adDisplay)
            show(activity)

            adDisplay
        }
    }

    override fun onForegroundActivityChanged(
        activityProvider: ActivityProvider,
        foregroundActivity: Activity?
    ) {
        if (foregroundActivity != null) {
            // The listener is removed before showing, so later activity changes cannot show the ad
            // a second time.
            activityProvider.removeOnForegroundActivityChangedListener(this)

            showCallback?.invoke(adDisplay)

            // de-queue the ad display
            adDisplay.waitingForActivity = false
            // trigger the show
            show(foregroundActivity)
        }
    }
}
