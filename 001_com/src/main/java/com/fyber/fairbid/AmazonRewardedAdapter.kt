/*
 * Rewarded variant of the Amazon APS interstitial loader. It reuses the interstitial load and
 * display path, reports the rewarded ad type and supplies its own listener. Closing settles the
 * reward and close outcomes.
 */
package com.fyber.fairbid

import android.content.Context
import com.amazon.device.ads.DTBAdInterstitialListener
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

class AmazonRewardedAdapter(
    price: Double,
    bidInfo: String,
    fetchFuture: SettableFuture<DisplayableFetchResult>,
    uiThreadExecutorService: ExecutorService,
    context: Context,
    activityProvider: ActivityProvider,
    apsApiWrapper: ApsApiWrapper,
    executorService: ScheduledExecutorService
) : AmazonApsInterstitialLoader(
    price,
    bidInfo,
    fetchFuture,
    uiThreadExecutorService,
    context,
    activityProvider,
    apsApiWrapper,
    executorService,
    AdDisplay.newBuilder().build()
) {
    override val adapterName = "AmazonRewardedAdapter"

    override val adType = Constants.AdType.REWARDED

    override fun createListener(): DTBAdInterstitialListener = AmazonRewardedAdapterListener(this)

    override fun onClose() {
        Logger.debug("AmazonRewardedAdapter - onClose() triggered")
        // If no reward was resolved before closing, the reward is set to false so that waiters
        // complete; an earlier result is kept.
        if (!adDisplay.rewardListener.isDone) {
            adDisplay.rewardListener.set(false)
        }
        adDisplay.closeListener.set(true)
    }
}
