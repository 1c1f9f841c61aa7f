/*
 * Wraps a loaded Google interstitial so it can be shown through the shared cached-ad base class.
 * When the adapter has ad transparency enabled for interstitials, showInActivity registers the
 * activity interceptor with the activity provider. It then installs a show listener as the ad's
 * full-screen content callback and posts the actual show to the UI executor. The secondary
 * constructor supplies a default AdDisplay that supports billable impression callbacks.
 */
package com.fyber.fairbid

import android.app.Activity
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.sdk.mediation.adapter.google.GoogleBaseNetworkAdapter
import com.google.android.gms.ads.interstitial.InterstitialAd
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

class CachedInterstitialAd<Ad : InterstitialAd>(
    val interstitialAd: Ad,
    activityProvider: ActivityProvider,
    val uiExecutor: ExecutorService,
    val activityInterceptor: ActivityResumeHandler,
    val adapter: GoogleBaseNetworkAdapter<*, *>,
    executorService: ScheduledExecutorService,
    val shortNameForTag: String,
    adDisplay: AdDisplay
) : AbstractCachedAd(adDisplay, activityProvider, executorService) {
    
    /**
     * The cast to Ad is unchecked at runtime because of type erasure. The default AdDisplay
     * enables billable impression callbacks.
     */
    constructor(
        interstitialAd: InterstitialAd,
        activityProvider: ActivityProvider,
        uiExecutor: ExecutorService,
        activityInterceptor: ActivityResumeHandler,
        adapter: GoogleBaseNetworkAdapter<*, *>,
        executorService: ScheduledExecutorService,
        shortNameForTag: String,
    ) : this(
        interstitialAd as Ad,
        activityProvider,
        uiExecutor,
        activityInterceptor,
        adapter,
        executorService,
        shortNameForTag,
        AdDisplay.newBuilder().supportsBillableImpressionCallback(true).build()
    )

    val tag = "${shortNameForTag}InterstitialCachedAd"

    /**
     * Availability is reported without consulting the wrapped ad's state.
     */
    override fun isAvailable(): Boolean {
        return true
    }

    override fun showInActivity(activity: Activity) {
        Logger.debug("$tag - show() called")
        if (adapter.isAdTransparencyEnabledFor(Constants.AdType.INTERSTITIAL)) {
            activityProvider.registerInterceptor(activityInterceptor)
        }

        val showListener = GoogleInterstitialShowListener(
            activityProvider,
            activityInterceptor,
            adDisplay,
            shortNameForTag
        )

        // The callback is assigned before the show is posted, so callbacks fired by show reach
        // this listener.
        interstitialAd.fullScreenContentCallback = showListener
        uiExecutor.execute {
            showOnUiThread(interstitialAd, activity)
        }
    }

    /**
     * This runs only through uiExecutor, which is the executor used for showing.
     */
    private fun showOnUiThread(interstitialAd: Ad, activity: Activity) {
        interstitialAd.show(activity)
    }
}
