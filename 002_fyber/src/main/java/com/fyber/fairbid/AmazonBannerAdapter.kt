/*
 * Loads an Amazon banner for a given bid through a DTBAdView and reports clicks to the ad display.
 * fetch either completes the shared future at once with a no-fill failure for programmatic loads,
 * or posts view creation to the UI executor and returns the still-pending future. The view is
 * built with an AmazonBannerListener that wraps this adapter.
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
import java.util.concurrent.ExecutorService

class AmazonBannerAdapter(
    priceFloor: Double,
    val bidInfo: String,
    val width: Int,
    val height: Int,
    fetchFuture: SettableFuture<DisplayableFetchResult?>,
    val uiThreadExecutor: ExecutorService,
    val context: Context,
    val apsApiWrapper: NoOpBridge,
    val screenUtils: ScreenUtils,
    val adDisplay: AdDisplay
): BaseFetchRequest(priceFloor, fetchFuture), AdDisplayListener, AdLoadListener2<Unit, Unit>, AdLifecycle {
    /**
     * Set only when createBannerView runs on the UI executor, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adView: DTBAdView

    override fun fetch(
        fetchOptions: FetchOptions
    ): SettableFuture<DisplayableFetchResult?> {
        // Programmatic loads get NO_FILL right away and no view is built. Both branches return the
        // same fetchFuture object.
        if (fetchOptions.isPmnLoad) {
            fetchFuture.set(DisplayableFetchResult(
                FetchFailure(
                    RequestFailure.NO_FILL,
                    "AmazonBannerAdapter - Amazon does not have programmatic banners."
                )))
        } else {
            Logger.debug("AmazonBannerAdapter - load() called")
            // fetch returns before this task runs, so in this branch the caller usually gets a
            // future that is not yet complete.
            uiThreadExecutor.execute {
                createBannerView(this)
            }
        }
        return fetchFuture
    }

    override fun onClick() {
        Logger.debug("AmazonBannerAdapter - onClick() triggered")
        adDisplay.clickEventStream.sendEvent(true)
    }

    companion object {
        private fun createBannerView(adapter: AmazonBannerAdapter) {
            val bannerView = DTBAdView(
                adapter.context,
                AmazonBannerListener(adapter)
            )

            bannerView.fetchAd(adapter.bidInfo)
            // Assigned only after fetchAd has been called on the new view.
            adapter.adView = bannerView
        }
    }
}
