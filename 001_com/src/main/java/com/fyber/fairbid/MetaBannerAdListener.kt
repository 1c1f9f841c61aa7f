/*
 * Bridges Meta banner AdListener callbacks into a FairBid banner: load and error complete the
 * fetch future with a displayable result or a mapped failure, and click and impression callbacks
 * feed the banner's AdDisplay.
 */
package com.fyber.fairbid

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal class MetaBannerAdListener(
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
        // The failed banner view is released; FacebookErrorMapper translates the SDK error into a
        // request failure, and the SDK message is kept as the failure text.
        bannerAd.bannerAd.destroy()
        val fetchError = DisplayableFetchResult(
            FetchFailure(
                FacebookErrorMapper.toRequestFailure(adError),
                adError.errorMessage
            )
        )
        fetchResult.set(fetchError)
    }

    override fun onLoggingImpression(ad: Ad) {
        Logger.debug("MetaCachedBannerAd - onImpression() triggered")
        // The SDK's impression log counts as the billable impression.
        bannerAd.adDisplay.billableImpressionListener.set(true)
    }
}
