/*
 * Specializes the bid load handler for banner-sized bids. The constructor forwards the future,
 * executor, context, activity provider, bridge and price lookup to BidLoadHandler. It wraps the
 * fetch options in a FetchOptionsDispatcher and keeps width, height and screenUtils for itself.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.utils.ScreenUtils
import java.util.concurrent.ExecutorService

internal class BannerBidFetcher(
    private val width: Int,
    private val height: Int,
    private val screenUtils: ScreenUtils,
    fetchOptions: FetchOptions,
    fetchResultFuture: SettableFuture<FetchResult>,
    uiThreadExecutorService: ExecutorService,
    context: Context,
    activityProvider: ActivityProvider,
    apsApiWrapper: NoOpBridge,
    decodePricePoint: AmazonPricePointLookup
) : BidLoadHandler(
    fetchResultFuture,
    uiThreadExecutorService,
    context,
    activityProvider,
    apsApiWrapper,
    decodePricePoint,
    FetchOptionsDispatcher(fetchOptions)
) {
    /**
     * Each call builds a new AmazonBannerAdapter with a fresh empty AdDisplay. resultFuture,
     * uiExecutor, context and apsApiWrapper are members inherited from BidLoadHandler, not the
     * constructor parameters.
     */
    override fun createAdAdapter(
        bidPrice: Double,
        bidInfo: String
    ): com.fyber.fairbid.BaseAdAdapter<Any> {
        return AmazonBannerAdapter(
            bidPrice,
            bidInfo,
            width,
            height,
            resultFuture,
            uiExecutor,
            context,
            apsApiWrapper,
            screenUtils,
            AdDisplay.newBuilder().build()
        )
    }
}
