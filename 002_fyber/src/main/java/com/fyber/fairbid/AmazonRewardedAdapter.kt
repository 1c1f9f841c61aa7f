/*
 * Amazon rewarded ads reuse the DTB interstitial base class, which receives every constructor
 * argument unchanged. This adapter supplies the network name, the REWARDED ad type, a listener
 * bound to itself, and close handling that settles the reward result.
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

/**
 * Amazon rewarded ad, shown through the DTB interstitial flow.
 */
internal class AmazonRewardedAdapter(price: Double,
                                     bidInfo: String,
                                     fetchFuture: SettableFuture<DisplayableFetchResult>,
                                     uiThreadExecutorService: ExecutorService,
                                     context: Context,
                                     activityProvider: ActivityProvider,
                                     apsApiWrapper: NoOpBridge,
                                     executorService: ScheduledExecutorService,
                                     adDisplay: AdDisplay
) : AbstractDtbInterstitialAd(
    price,
    bidInfo,
    fetchFuture,
    uiThreadExecutorService,
    context,
    activityProvider,
    apsApiWrapper,
    executorService,
    adDisplay
) {
    override fun getNetworkName(): String {
        return "AmazonRewardedAdapter"
    }

    override fun getAdType(): Constants.AdType {
        return Constants.AdType.REWARDED
    }

    /**
     * Close handling must settle the reward first, so the reward result is never left open once
     * the ad is gone.
     */
    override fun onClose() {
        Logger.debug("AmazonRewardedAdapter - onClose() triggered")
        // if no reward was reported before closing, report it as not granted
        if (!adDisplay.rewardListener.isDone) {
            adDisplay.rewardListener.set(false)
        }
        // Close is signalled last, so anything reacting to close finds the reward future already
        // completed, either with an earlier value or with false from the step above.
        adDisplay.closeListener.set(true)
    }

    /**
     * The listener holds this adapter, so DTB callbacks reach the adapter and its adDisplay.
     */
    override fun createListener(): DTBAdInterstitialListener {
        return AmazonRewardedListener(this)
    }
}
