/*
 * Loads a Google banner AdView for one fetch request and reports the outcome through a future that
 * is returned at once and completed later. fetch rejects PMN loads when the adapter is not a
 * ProgrammaticNetworkAdapter, answering with an already-completed NO_FILL failure. Otherwise it
 * writes request info into the shared base bundle, and for non-MREC banners also an adaptive width
 * and height, then builds the request from that bundle. Building the view is handed to the
 * UI-thread executor, and loadAdView attaches an AdMobBannerFetchListener that completes the same
 * future. The one base bundle is written into on every fetch.
 */
package com.fyber.fairbid

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.sdk.mediation.adapter.google.GoogleBaseNetworkAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import java.util.concurrent.ExecutorService

internal class AdMobBannerAdapter(
    private val baseBundle: Bundle,
    private val context: Context,
    private val uiThreadExecutor: ExecutorService,
    private val screenUtils: ScreenUtils,
    private val adapter: GoogleBaseNetworkAdapter<*, *>
) : AdFetcher {

    private val logTag = "${adapter.networkTag}BannerAdLoader"
    private val network = adapter.network
    private val requestBuilder = adapter.getSdkWrapper()
    private val bannerSizer = adapter.googleHelper
    /**
     * Decided once at construction from the adapter's type, and checked on every fetch that
     * carries a PMN ad.
     */
    private val isProgrammatic: Boolean = adapter is ProgrammaticNetworkAdapter;

    override fun fetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {

        Logger.debug("$logTag - load() called")

        // A PMN ad brings markup for the request; adapters that are not programmatic never issue a
        // request for it.
        if (fetchOptions.pmnAd != null && !isProgrammatic) {
            Logger.debug(
                "$logTag - load() for pmn called but it's not supported by ${adapter.getMarketingName()}.\nPMN = ${fetchOptions.pmnAd}",
            )
            val fetchFutureResult = SettableFuture.create<DisplayableFetchResult>()
            fetchFutureResult.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.NO_FILL,
                        "$logTag - ${network.marketingName} does not support programmatic interstitials.",
                    ),
                ),
            )
            return fetchFutureResult
        }

        // Not completed here; only the listener attached in loadAdView sets it.
        val fetchResult = SettableFuture.create<DisplayableFetchResult>()

        val bannerOpts = fetchOptions.internalBannerOptions

        // Must run before createRequest, because the request is built from this same bundle.
        GoogleBannerHelper.putRequestInfo(
            baseBundle,
            fetchOptions.isHybridSetup to fetchOptions.adRequestId,
            fetchOptions.isPmnLoad
        )

        // MREC and missing options skip this step; any other size stores the computed width and
        // height under the adaptive_banner keys.
        if (bannerOpts != null && bannerOpts.bannerSize != BannerSize.MREC) {
            val adaptiveSize: AdSize = GoogleBannerHelper.getBannerAdSize(
                context,
                screenUtils,
                bannerOpts
            )
            Logger.debug("Requesting an ad with size: $adaptiveSize");
            baseBundle.putInt("adaptive_banner_w", adaptiveSize.width)
            baseBundle.putInt("adaptive_banner_h", adaptiveSize.height)
        }

        // Markup is null for non-PMN loads, since pmnAd is then null.
        val request =
            requestBuilder.createRequest(baseBundle, fetchOptions.pmnAd?.markup)

        // Run the ad view setup on the UI thread
        uiThreadExecutor.execute {
            loadAdView(
                this,
                fetchResult,
                request,
                bannerOpts,
                fetchOptions
            )
        }

        return fetchResult
    }

    companion object {
        /**
         * Recomputes the size from the same options rather than reusing the value from fetch, so
         * MREC and null options also get a size here.
         */
        private fun loadAdView(
            bannerAdapter: AdMobBannerAdapter,
            fetchResult: SettableFuture<DisplayableFetchResult>,
            request: AdRequest,
            bannerOpts: InternalBannerOptions?,
            fetchOptions: FetchOptions,
        ) {
            val adSize: AdSize = GoogleBannerHelper.getBannerAdSize(
                bannerAdapter.context,
                bannerAdapter.screenUtils,
                bannerOpts
            )

            val adView =
                AdView(bannerAdapter.context).apply {
                    setAdSize(adSize)
                    // The network instance id from the fetch options serves as the ad unit id.
                    adUnitId = fetchOptions.networkInstanceId
                    setBackgroundColor(Color.TRANSPARENT)

                    // layoutDirection only exists from API 17, so older devices keep the view's
                    // default.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        layoutDirection = View.LAYOUT_DIRECTION_INHERIT
                    }

                    // The listener gets the view itself and the future, and the outcome reaches
                    // the caller only through it.
                    adListener =
                        AdMobBannerFetchListener(
                            this,
                            fetchResult,
                            bannerAdapter.adapter.networkTag,
                        )
                }

            // Starts an asynchronous load; nothing is returned here.
            adView.loadAd(request)
        }
    }
}
