/*
 * Shows a cached ad in the foreground activity, or defers the show until one appears. show()
 * either calls showInActivity at once or marks the AdDisplay as waiting and registers this adapter
 * as a foreground-activity listener. onForegroundActivityChanged then unregisters it and shows in
 * the first non-null activity. Subclasses supply only showInActivity.
 */
package com.fyber.fairbid

import android.app.Activity

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.mediation.abstr.CachedAd

import java.util.concurrent.ScheduledExecutorService

/**
 * Base class for cached ads that are shown in the foreground activity, waiting for one when none is available.
 */
internal abstract class BaseAdAdapter(
    internal val adDisplay: AdDisplay,
    val activityProvider: ActivityProvider,
    val executor: ScheduledExecutorService
) : ActivityProvider.ForegroundActivityListener, CachedAd {

    /**
     * Optional hook called with the AdDisplay just before showInActivity, on both the immediate
     * and the deferred path.
     */
    var displayCallback: ((AdDisplay) -> Unit)? = null

    final override fun show(): AdDisplay {
        val foregroundActivity = activityProvider.foregroundActivity
        if (foregroundActivity != null) {
            displayCallback?.invoke(adDisplay)
            showInActivity(foregroundActivity)
        } else {
            // No activity yet: wait for one, and stop waiting once the display times out
            adDisplay.isWaitingForActivity = true
            // Runs on the executor for each display result, and stops the wait only when the
            // result is a TIMEOUT error.
            EventStreamUtils.addListener<DisplayResult>(
                adDisplay.displayEventStream,
                executor
            ) {
                if (it.error?.errorType == DisplayResult.ErrorType.TIMEOUT) {
                    activityProvider.removeForegroundActivityListener(this)
                }
            }
            activityProvider.addForegroundActivityListener(this)
        }

        // The same AdDisplay is returned whether the ad was shown now or deferred, so callers
        // follow the outcome through its streams.
        return adDisplay
    }

    abstract fun showInActivity(activity: Activity)

    final override fun onForegroundActivityChanged(contextReference: ContextReference, activity: Activity?) {
        // A null activity is ignored, so the adapter stays registered and keeps waiting.
        if (activity != null) {
            // Unregistering before the show keeps a later activity change from showing the ad a
            // second time.
            contextReference.foregroundActivityListeners.remove(this)
            displayCallback?.invoke(adDisplay)
            adDisplay.isWaitingForActivity = false
            showInActivity(activity)
        }
    }
}
