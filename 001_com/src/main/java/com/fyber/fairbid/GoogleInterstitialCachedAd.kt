/*
 * Shows a Google Mobile Ads interstitial through the ActivityRequiredCachedAd base, whose
 * AdDisplay is built to support billable-impression callbacks. Before showing, it registers the
 * activity interceptor for lifecycle callbacks when ad transparency is on for interstitials. It
 * then installs an InterstitialAdShowListener as the full-screen content callback and posts the
 * actual show to the UI executor.
 */
package com.fyber.fairbid

import android.app.Activity
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.ActivityRequiredCachedAd
import com.fyber.fairbid.sdk.mediation.adapter.google.GoogleBaseNetworkAdapter
import com.google.android.gms.ads.interstitial.InterstitialAd
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

class GoogleInterstitialCachedAd(
        private val interstitialAd: InterstitialAd,
        activityProvider: ActivityProvider,
        private val uiExecutor: ExecutorService,
        private val activityInterceptor: ActivityInterceptor,
        private val adapter: GoogleBaseNetworkAdapter<*, *>,
        executor: ScheduledExecutorService,
        private val shortNameForTag: String
) : ActivityRequiredCachedAd(
        AdDisplay.newBuilder().supportsBillableImpressionCallback(true).build(),
        activityProvider,
        executor
) {
    /**
     * Log tag built from the short name; for example, a short name of "X" gives
     * "XInterstitialCachedAd".
     */
    private val interstitialTag = "${shortNameForTag}InterstitialCachedAd"

    override fun show(activity: Activity) {
        Logger.debug("$interstitialTag - show() called")
        if (adapter.isAdTransparencyEnabledFor(Constants.AdType.INTERSTITIAL)) {
            activityProvider.addActivityLifecycleCallbacks(activityInterceptor)
        }
        // The callback is set before the show is posted, so every full-screen event from this show
        // reaches the listener and, through it, this adDisplay.
        interstitialAd.fullScreenContentCallback =
                InterstitialAdShowListener(activityProvider, activityInterceptor, adDisplay, shortNameForTag)
        uiExecutor.execute { showInterstitial(activity) }
    }

    private fun showInterstitial(activity: Activity) {
        interstitialAd.show(activity)
    }

    override fun isAvailable(): Boolean {
        return true
    }

}
