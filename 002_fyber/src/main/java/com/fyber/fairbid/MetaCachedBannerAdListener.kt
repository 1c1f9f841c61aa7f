/*
 * Routes Meta banner callbacks into the cached banner wrapper and the pending fetch future. A load
 * or an error completes the future with a success or a failure, while clicks and impressions are
 * pushed into the wrapper's AdDisplay streams.
 */
package com.fyber.fairbid

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.sdk.mediation.adapter.meta.MetaAdapter

internal class MetaCachedBannerAdListener(
    private val bannerAd: MetaCachedBannerAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : AdListener {

    override fun onAdClicked(ad: Ad) {
        Logger.debug("MetaCachedBannerAd - onClick() triggered")
        bannerAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdLoaded(ad: Ad) {
        Logger.debug("MetaCachedBannerAd - onLoad() triggered")

        fetchResult.set(DisplayableFetchResult(bannerAd))
    }

    override fun onError(ad: Ad, adError: AdError) {
        Logger.debug("MetaCachedBannerAd - onError() triggered - ${adError.errorCode} - ${adError.errorMessage}.")

        // The Meta view inside the wrapper is released before the future completes with a failure
        // typed by the adapter's error mapper and carrying Meta's error text.
        bannerAd.bannerAd.destroy()

        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(
                    MetaAdapter.requestFailureMapper.toRequestFailure(adError),
                    adError.errorMessage
                )
            )
        )
    }

    override fun onLoggingImpression(ad: Ad) {
        Logger.debug("MetaCachedBannerAd - onImpression() triggered")
        bannerAd.adDisplay.billableImpressionListener.set(true)
    }
}
