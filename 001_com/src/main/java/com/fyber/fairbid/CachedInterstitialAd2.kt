/*
 * Wraps a possibly absent interstitial as a priced, activity-bound cached ad. It is available only
 * when the interstitial exists, and showing an absent one emits NOT_READY on the display stream.
 */
package com.fyber.fairbid

import android.app.Activity
import com.amazon.device.ads.DTBAdInterstitial
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.mediation.abstr.ActivityRequiredCachedAd
import java.util.concurrent.ScheduledExecutorService

internal class CachedInterstitialAd2(
    private val tag: String,
    private val price: Double,
    private val interstitial: DTBAdInterstitial?,
    activityProvider: ActivityProvider,
    adDisplay: AdDisplay,
    executorService: ScheduledExecutorService
) : ActivityRequiredCachedAd(adDisplay, activityProvider, executorService), PricedCachedAd {

    /**
     * Computed on first read and then reused; for example, a price of 2500.0 scales to 2.5.
     */
    private val lazyScaledPrice: Lazy<Double> = lazy { price / 1000 }

    override fun getPrice() = price

    override fun getScaledPrice() = lazyScaledPrice.value

    override fun show(activity: Activity) {
        LogHelper.log(StringBuilder(), tag, " - show() triggered")
        // Showing always runs on the activity's UI thread.
        activity.runOnUiThread {
            interstitial?.show() ?: run {
                adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
            }
        }
    }

    override fun isAvailable(): Boolean {
        return interstitial != null
    }
}
