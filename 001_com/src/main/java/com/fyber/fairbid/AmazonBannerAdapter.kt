/*
 * Adapts an Amazon bid into a banner load. `load` rejects programmatic (PMN) requests at once with
 * a NO_FILL failure. Otherwise it posts banner creation to the UI executor and returns the shared
 * `fetchFuture` without waiting.
 */
package com.fyber.fairbid

import android.content.Context
import com.amazon.device.ads.DTBAdView
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.protocol.TpnAdLoader
import java.util.concurrent.ExecutorService

class AmazonBannerAdapter(
    pricingValue: Double,
    private val bidInfo: String,
    val width: Int,
    val height: Int,
    fetchFuture: SettableFuture<DisplayableFetchResult>,
    private val uiThreadExecutorService: ExecutorService,
    private val context: Context,
    private val apsApiWrapper: ApsApiWrapper,
    val screenUtils: ScreenUtils
) : PricedFuture(pricingValue, fetchFuture), TpnAdLoader {

    val adDisplay = AdDisplay.newBuilder().build()
    var adView: DTBAdView? = null

    private fun fetchBannerAd() {
        // The view is created with a listener that holds this adapter. It is stored in `adView`
        // and then asked to fetch the ad markup in `bidInfo`.
        adView = DTBAdView(
            context,
            AmazonBannerListener(this)
        ).also {
            it.fetchAd(bidInfo)
        }
    }

    override fun load(options: FetchOptions): SettableFuture<DisplayableFetchResult> {
        return if (options.isPmnLoad) {
            fetchFuture.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.NO_FILL,
                        "AmazonBannerAdapter - Amazon does not have programmatic banners."
                    )
                )
            )
            fetchFuture
        } else {
            Logger.debug("AmazonBannerAdapter - load() called")
            // Creation runs on the UI executor, so `load` returns the future before any fetch
            // starts. This path never completes the future itself.
            uiThreadExecutorService.execute {
                fetchBannerAd()
            }

            fetchFuture
        }
    }
}
