/*
 * Completes a Bigo banner fetch: a loaded banner becomes a cached banner ad of the requested size,
 * and a load error becomes the fetch failure it maps to.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.AdSize
import sg.bigo.ads.api.BannerAd

internal class BigoBannerAdLoadListener(
    private val fetchResult: SettableFuture<DisplayableFetchResult>,
    private val adSize: AdSize,
    private val screenUtils: ScreenUtils
) : AdLoadListener<BannerAd> {

    override fun onError(error: AdError) {
        Logger.debug("BigoAdsBannerLoadListener - onError: ${error.code} ${error.message}")
        fetchResult.set(DisplayableFetchResult(error.toFetchFailure()))
    }

    override fun onAdLoaded(ad: BannerAd) {
        Logger.debug("BigoAdsBannerLoadListener - onAdLoaded: $ad")
        fetchResult.set(DisplayableFetchResult(BigoCachedInterstitialAd(ad, adSize, screenUtils)))
    }
}
