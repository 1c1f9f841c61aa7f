/*
 * Turns an APS bid price callback into an ad load: the encoded price point is decoded to a CPM,
 * and a valid CPM builds a subclass adapter from the bid info and invokes loadMethod on it. An
 * undecodable price fails the shared future with CONFIGURATION_ERROR instead of loading.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import java.util.concurrent.ExecutorService

internal abstract class BidLoadHandler<AdAdapter>(
    val fetchResultFuture: SettableFuture<DisplayableFetchResult>,
    val uiExecutor: ExecutorService,
    val context: Context,
    val activityProvider: ActivityProvider,
    val apsApiWrapper: DtbApsApiWrapper,
    decodePricePoint: PricePointDecoder,
    val loadMethod: AdAdapter.() -> Unit
) : BidPriceListener {

    /**
     * Holds the decoder as a plain function type so onPriceReceived can call it directly.
     */
    val decodePricePoint: (encodedPricePoint: String) -> Double = decodePricePoint

    abstract fun createAdAdapter(
        cpm: Double,
        bidInfo: String
    ): AdAdapter

    override fun onPriceReceived(
        bidInfo: String,
        encodedPricePoint: String
    ) {
        val cpm = decodePricePoint(encodedPricePoint)
        // -1.0 means the price point could not be decoded
        if (cpm != -1.0) {
            createAdAdapter(cpm, bidInfo).loadMethod()
        } else {
            fetchResultFuture.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.CONFIGURATION_ERROR,
                        "unknown price point"
                    )
                )
            )
        }
    }
}
