/*
 * Builds an interstitial ad for the Amazon DTB flow. It passes every constructor argument straight
 * to AbstractDtbInterstitialAd and fills in only three open members: a fixed interstitial ad type,
 * a listener factory and this adapter's network name string.
 */
package com.fyber.fairbid

import android.content.Context
import com.amazon.device.ads.DTBAdInterstitialListener
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

internal class AmazonInterstitialAd(
    price: Double,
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
    override val adType = Constants.AdType.INTERSTITIAL

    /**
     * Returns a new CachedInterstitialAdapter on each call, bound to this ad so its callbacks
     * reach this instance.
     */
    override fun createListener(): DTBAdInterstitialListener =
        CachedInterstitialAdapter(this)

    override val networkName = "AmazonInterstitialAdapter"
}
