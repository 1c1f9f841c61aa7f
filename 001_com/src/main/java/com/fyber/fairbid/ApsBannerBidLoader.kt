/*
 * Builds Amazon banner adapters for APS bids at a fixed size and loads them with the fetch options
 * captured at construction.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import java.util.concurrent.ExecutorService

class ApsBannerBidLoader(
    private val adWidth: Int,
    private val adHeight: Int,
    private val screenUtils: ScreenUtils,

    fetchOptions: FetchOptions,
    settableFuture: SettableFuture<DisplayableFetchResult>,
    uiThreadExecutorService: ExecutorService,
    context: Context,
    activityProvider: ActivityProvider,
    apsApiWrapper: ApsApiWrapper,
    decodePricePoint: (String) -> Double,
) : AbstractAdLoader<AbstractAdAdapter>(
    settableFuture,
    uiThreadExecutorService,
    context,
    activityProvider,
    apsApiWrapper,
    decodePricePoint,
    loadAmazonAdCallback = { adapter: AbstractAdAdapter -> loadAdapter(fetchOptions, adapter as AmazonBannerAdapter) }) {

    // The size comes from this loader; the future, executor, context and activity provider come
    // from the base class.
    override fun createAdapter(price: Double, bidInfo: String): AbstractAdAdapter =
        AmazonBannerAdapter(
            price,
            bidInfo,
            adWidth,
            adHeight,
            fetchResultFuture,
            uiThreadExecutorService,
            context,
            apsApiWrapper,
            screenUtils
        )

    companion object {

        private fun loadAdapter(fetchOptions: FetchOptions, adapter: AmazonBannerAdapter) =
            adapter.load(fetchOptions)
    }
}
