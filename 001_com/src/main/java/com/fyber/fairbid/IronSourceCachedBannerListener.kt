/*
 * Bridges IronSource demand-only banner callbacks into a FairBid cached banner. A load completes
 * the shared fetch future with the cached ad, a load error completes it with a mapped failure, and
 * a click is pushed onto the ad display's click stream. Shown and left-application callbacks only
 * log.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener
import com.ironsource.mediationsdk.logger.IronSourceError

internal class IronSourceCachedBannerListener(
    private val cachedBannerAd: IronSourceCachedBannerAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : ISDemandOnlyBannerListener {
    override fun onBannerAdLoaded(instance: String) {
        Logger.debug("IronSourceBannerListener - onBannerAdLoaded")
        Logger.debug("IronSourceCachedBannerAd - onLoad() called")
        // Completing the future hands cachedBannerAd itself back to whoever awaits the fetch; the
        // instance argument is not checked.
        fetchResult.set(DisplayableFetchResult(cachedBannerAd))
    }

    override fun onBannerAdLoadFailed(instance: String, ironSourceError: IronSourceError) {
        Logger.debug("IronSourceBannerListener - onBannerAdLoadFailed")
        val errorMessage: String = ironSourceError.errorMessage
        Logger.debug("IronSourceCachedBannerAd - onFetchError() called")
        // The IronSource error is translated through IronSourceErrorMapper into a RequestFailure,
        // and the SDK's message is kept alongside it.
        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(
                    IronSourceErrorMapper.toRequestFailure(ironSourceError),
                    ironSourceError.errorMessage
                )
            )
        )
    }

    override fun onBannerAdShown(instance: String) {
        Logger.debug("IronSourceBannerListener - OnBannerAdShown")
    }

    override fun onBannerAdClicked(instance: String) {
        Logger.debug("IronSourceBannerListener - onBannerAdClicked")
        Logger.debug("IronSourceCachedBannerAd - onClick() called")
        // Every click sends true on the stream, with no deduplication here.
        cachedBannerAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onBannerAdLeftApplication(instance: String) {
        Logger.debug("IronSourceBannerListener - onBannerAdLeftApplication")
    }
}
