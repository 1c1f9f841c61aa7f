/*
 * Interstitial variant of the Amazon APS loader. It forwards every constructor argument to
 * AmazonApsInterstitialLoader and adds a new default AdDisplay built for this instance. It also
 * supplies the adapter name, the INTERSTITIAL ad type, and the listener through which the APS
 * interstitial reports back.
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

class AmazonInterstitialAdapter(
    price: Double,
    bidInfo: String,
    fetchFuture: SettableFuture<DisplayableFetchResult>,
    uiThreadExecutorService: ExecutorService,
    context: Context,
    activityProvider: ActivityProvider,
    apsApiWrapper: ApsApiWrapper,
    executorService: ScheduledExecutorService
) : AmazonApsInterstitialLoader(
    price, bidInfo, fetchFuture, uiThreadExecutorService,
    context, activityProvider, apsApiWrapper, executorService,
    AdDisplay.newBuilder().build()
) {

    override val adapterName: String = "AmazonInterstitialAdapter"

    override val adType: Constants.AdType = Constants.AdType.INTERSTITIAL

    /**
     * Each call builds a new AmazonInterstitialListener that refers back to this adapter.
     */
    override fun createListener(): DTBAdInterstitialListener {
        return AmazonInterstitialListener(this)
    }
}
