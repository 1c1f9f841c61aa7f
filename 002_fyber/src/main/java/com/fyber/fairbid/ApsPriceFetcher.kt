/*
 * Builds the bid-loading handler for APS interstitial prices by passing its collaborators, plus an
 * AdapterFetchAction made from the fetch options, up to BidLoadHandler. The scheduled executor is
 * kept as a field because the base class does not receive it.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

internal class ApsPriceFetcher(
    fetchResultFuture: SettableFuture<DisplayableFetchResult>,
    uiThreadExecutorService: ExecutorService,
    context: Context,
    activityProvider: ActivityProvider,
    apsApiWrapper: NoOpBridge,
    fetchOptions: FetchOptions,
    private val executorService: ScheduledExecutorService,
    decodePricePoint: AmazonPricePointLookup
) : BidLoadHandler<AdAdapterTrampoline, AdapterFetchAction>(
    fetchResultFuture,
    uiThreadExecutorService,
    context,
    activityProvider,
    apsApiWrapper,
    decodePricePoint,
    AdapterFetchAction(fetchOptions)
) {
    /**
     * Each call creates a new AmazonInterstitialAd for the given price and bid string. The ad
     * shares the inherited fetch future, UI executor, context, activity provider and API wrapper,
     * and gets its own empty AdDisplay.
     */
    override fun createAdAdapter(price: Double, bidInfo: String): AdAdapterTrampoline {
        return AmazonInterstitialAd(
            price,
            bidInfo,
            fetchResultFuture,
            uiExecutor,
            context,
            activityProvider,
            apsApiWrapper,
            executorService,
            AdDisplay.newBuilder().build()
        )
    }
}
