/*
 * Wraps a loaded interstitial so the mediation layer can show it later. The base class receives
 * the activity provider, the executor and an AdDisplay built to accept billable-impression
 * callbacks. show connects a new event listener to that AdDisplay and then hands the activity to
 * the ad.
 */
package com.fyber.fairbid.sdk.mediation.adapter.nextgen

import android.app.Activity
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.ActivityRequiredCachedAd
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd
import java.util.concurrent.ScheduledExecutorService

class NextGenInterstitialCachedAd(
    private val interstitialAd: InterstitialAd,
    activityProvider: ActivityProvider,
    uiExecutorService: ScheduledExecutorService
) : ActivityRequiredCachedAd(
    activityProvider = activityProvider,
    executor = uiExecutorService,
    adDisplay = AdDisplay.newBuilder()
        .supportsBillableImpressionCallback(true)
        .build()
) {

    /**
     * The callback is set before show so that events raised while the ad is showing reach
     * adDisplay.
     */
    override fun show(activity: Activity) {
        Logger.debug("NextGenInterstitialCachedAd - Show called")
        val nextGenInterstitialAdEventListener = NextGenInterstitialAdEventListener(adDisplay)
        interstitialAd.setAdEventCallback(nextGenInterstitialAdEventListener)
        interstitialAd.show(activity)
    }

    override fun isAvailable(): Boolean {
        return true
    }
}
