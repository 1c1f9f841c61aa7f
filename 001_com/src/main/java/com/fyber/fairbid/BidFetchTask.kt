/*
 * Specialises AbstractAdLoader for Amazon interstitials. The base class receives every dependency
 * plus a load step that captures fetchOptions and calls the adapter's load with it. createAdapter,
 * overridden here, builds an AmazonInterstitialAdapter from a price and bid info. executorService
 * is the only dependency this class keeps for itself, and only createAdapter uses it.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

class BidFetchTask(
    fetchResultFuture: SettableFuture<DisplayableFetchResult>,
    uiThreadExecutorService: ExecutorService,
    context: Context,
    activityProvider: ActivityProvider,
    apsApiWrapper: ApsApiWrapper,
    fetchOptions: FetchOptions,
    val executorService: ScheduledExecutorService,
    decodePricePoint: (String) -> Double,
) : AbstractAdLoader<AmazonInterstitialAdapter>(
    fetchResultFuture,
    uiThreadExecutorService,
    context,
    activityProvider,
    apsApiWrapper,
    decodePricePoint,
    { loadAdapter(fetchOptions, it) }
) {

    // fetchResultFuture, uiThreadExecutorService, context, activityProvider and apsApiWrapper come
    // from the base class.
    override fun createAdapter(price: Double, bidInfo: String): AmazonInterstitialAdapter {
        return AmazonInterstitialAdapter(
            price,
            bidInfo,
            fetchResultFuture,
            uiThreadExecutorService,
            context,
            activityProvider,
            apsApiWrapper,
            executorService,
        )
    }

    private companion object {
        private fun loadAdapter(
            fetchOptions: FetchOptions,
            amazonInterstitialAdapter: AmazonInterstitialAdapter
        ) =
            amazonInterstitialAdapter.load(fetchOptions)
    }
}
