/*
 * Wraps an Amazon interstitial and its bid as a cached ad that can be shown in an activity.
 * showInActivity moves to the UI thread and hands off to a companion helper, which shows the ad
 * or, when none was supplied, reports NOT_READY on the display event stream. isAvailable applies
 * the same null check.
 */
package com.fyber.fairbid

import android.app.Activity
import com.amazon.device.ads.DTBAdInterstitial
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ActivityProvider
import java.util.concurrent.ScheduledExecutorService

internal class AmazonInterstitialAd2(
    private val tag: String,
    override val bidCents: Double,
    override val interstitialAd: DTBAdInterstitial?,
    activityProvider: ActivityProvider,
    adDisplay: AdDisplay,
    executor: ScheduledExecutorService
) : AbstractCachedAd(adDisplay, activityProvider, executor), BannerCachedAd<DTBAdInterstitial> {

    /**
     * Computed once, on first read, by dividing bidCents by 1000.
     */
    override val bidDollars: Double by lazy {
        bidCents / 1000
    }

    override fun showInActivity(activity: Activity) {
        LogHelper.debug(StringBuilder(), tag, " - show() triggered")
        activity.runOnUiThread {
            showInterstitial(this)
        }
    }

    override fun isAvailable(): Boolean =
        interstitialAd != null

    private companion object {
        private fun showInterstitial(obj: AmazonInterstitialAd2) {
            val interstitialAd = obj.interstitialAd
            if (interstitialAd != null) {
                interstitialAd.show()
                return
            }
            obj.adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }
    }
}
