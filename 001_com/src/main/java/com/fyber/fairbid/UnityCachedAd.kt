/*
 * Base class for Unity Ads full-screen cached ads. readyFlag controls both isAvailable and show.
 * Subclasses supply a log tag and the callback that is handed to UnityFullscreenShowListener. show
 * either calls UnityAds.show or emits NOT_READY, and onAdClosed signals the display's close
 * listener.
 */
package com.fyber.fairbid

import android.app.Activity
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.ActivityRequiredCachedAd
import com.unity3d.ads.UnityAds
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean

internal abstract class UnityCachedAd(
    val instanceId: String,
    activityProvider: ActivityProvider,
    adDisplay: AdDisplay,
    executorService: ScheduledExecutorService
) : ActivityRequiredCachedAd(adDisplay, activityProvider, executorService) {

    /**
     * Starts false, so isAvailable returns false and show emits NOT_READY until the flag is set to
     * true.
     */
    internal val readyFlag = AtomicBoolean(false)

    abstract val adLogTag: String

    /**
     * Called once per show, so each show gets a freshly created callback.
     */
    abstract fun createShowCallback(): (UnityAds.UnityAdsShowCompletionState) -> Unit

    final override fun show(activity: Activity) {
        Logger.debug("$adLogTag - show() triggered")

        if (readyFlag.get()) {
            UnityAds.show(
                activity,
                instanceId,
                UnityFullscreenShowListener(
                    this,
                    createShowCallback()
                )
            )
        } else {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }
    }

    open fun onAdClosed() {
        Logger.debug("$adLogTag - onClose() for instance id: $instanceId triggered")
        // Overrides that do not call super leave closeListener unset.
        adDisplay.closeListener.set(true)
    }

    final override fun isAvailable() = readyFlag.get()
}
