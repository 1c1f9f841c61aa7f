/*
 * Receives an Amazon APS bid for one slot through APSAdapter: the encoded price point is decoded to
 * a price, createAdapter builds the adapter for that price and bid info, and the load step given
 * at construction runs on it. A price point that does not decode (-1.0) fails the fetch instead.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import java.util.concurrent.ExecutorService

abstract class AbstractAdLoader<AdAdapter>(
    val fetchResultFuture: SettableFuture<DisplayableFetchResult>,
    val uiThreadExecutorService: ExecutorService,
    val context: Context,
    val activityProvider: ActivityProvider,
    val apsApiWrapper: ApsApiWrapper,
    private val decodePricePoint: (encodedPricePoint: String) -> Double,
    private val loadAmazonAdCallback: (AdAdapter) -> Unit,
) {

    abstract fun createAdapter(price: Double, bidInfo: String): AdAdapter

    fun onPriceReceived(bidInfo: String, encodedPricePoint: String) {
        val price = decodePricePoint(encodedPricePoint)
        if (price != -1.0) {
            loadAmazonAdCallback(createAdapter(price, bidInfo))
        } else {
            fetchResultFuture.set(
                DisplayableFetchResult(
                    FetchFailure(RequestFailure.CONFIGURATION_ERROR, "unknown price point")
                )
            )
        }
    }
}
