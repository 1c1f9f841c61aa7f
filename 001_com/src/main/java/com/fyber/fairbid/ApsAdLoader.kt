/*
 * Loads Amazon rewarded ads by building an AmazonRewardedAdapter from a bid's eCPM and bid info,
 * then loading it with the fetch options captured at construction. The base loader receives the
 * shared dependencies and price decoder, along with the load step as a lambda.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

internal class ApsAdLoader(
    fetchResultFuture: SettableFuture<DisplayableFetchResult>,
    uiThreadExecutorService: ExecutorService,
    context: Context,
    activityProvider: ActivityProvider,
    apsApiWrapper: ApsApiWrapper,
    fetchOptions: FetchOptions,
    private val executorService: ScheduledExecutorService,
    decodePricePoint: (String) -> Double
) : AbstractAdLoader<AmazonRewardedAdapter>(
    fetchResultFuture,
    uiThreadExecutorService,
    context,
    activityProvider,
    apsApiWrapper,
    decodePricePoint,
    { loadAdapter(fetchOptions, it) },
) {

    // Combines the bid's eCPM and bid info with the fetch future, UI executor, context, activity
    // provider, APS wrapper and scheduled executor.
    override fun createAdapter(eCpm: Double, bidInfo: String): AmazonRewardedAdapter {
        return AmazonRewardedAdapter(
            eCpm,
            bidInfo,
            fetchResultFuture,
            uiThreadExecutorService,
            context,
            activityProvider,
            apsApiWrapper,
            executorService
        )
    }

    // The load step lives in the companion because a lambda passed to the superclass constructor
    // cannot refer to this instance. It captures only the fetchOptions parameter.
    companion object {
        private fun loadAdapter(
            fetchOptions: FetchOptions,
            adapter: AmazonRewardedAdapter
        ) {
            adapter.load(fetchOptions)
        }
    }
}
