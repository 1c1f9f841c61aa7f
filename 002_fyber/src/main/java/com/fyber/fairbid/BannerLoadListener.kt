/*
 * Completes a pending Bigo banner fetch from the SDK's load callbacks. An error settles the shared
 * future with a fetch failure. A loaded banner settles it with a BigoCachedBannerAd built from the
 * ad, the requested size, the screen utilities and a newly built AdDisplay.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.AdSize
import sg.bigo.ads.api.BannerAd

internal class BannerLoadListener(
    private val fetchResult: SettableFuture<DisplayableFetchResult?>,
    private val bannerSize: AdSize,
    private val screenUtils: ScreenUtils
) : AdLoadListener<BannerAd> {

    private val logTag = "BigoAdsBannerLoadListener"

    override fun onError(error: AdError) {
        Logger.debug("$logTag - onAdError: ${error.code} ${error.message}")
        // toFetchFailure converts the SDK error, so the waiting caller gets a failed
        // DisplayableFetchResult rather than an exception.
        fetchResult.set(DisplayableFetchResult(error.toFetchFailure()))
    }

    override fun onAdLoaded(bannerAd: BannerAd) {
        Logger.debug("$logTag - onAdLoaded")
        // Billable-impression callbacks are switched on for this banner's display.
        val adDisplay = AdDisplay.newBuilder().supportsBillableImpressionCallback(true).build()
        fetchResult.set(
            DisplayableFetchResult(
                BigoCachedBannerAd(
                    bannerAd,
                    bannerSize,
                    screenUtils,
                    adDisplay
                )
            )
        )
    }
}
