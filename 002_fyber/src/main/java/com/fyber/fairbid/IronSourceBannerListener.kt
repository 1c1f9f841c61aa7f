/*
 * Bridges ironSource demand-only banner callbacks to the fetch future and the cached banner's
 * display streams. A load completes the future with the cached ad, and a load failure completes it
 * with a mapped FetchFailure. A click emits true on the click stream, and the other callbacks only
 * log.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener
import com.ironsource.mediationsdk.logger.IronSourceError

internal class IronSourceBannerListener(
    private val cachedBannerAd: IronSourceCachedBannerAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : ISDemandOnlyBannerListener {

    override fun onBannerAdLoaded(instance: String) {
        Logger.debug("IronSourceBannerListener - onBannerAdLoaded")
        Logger.debug("IronSourceCachedBannerAd - onLoad() called")
        // The future receives the cached ad itself, so later display goes through cachedBannerAd.
        fetchResult.set(DisplayableFetchResult(cachedBannerAd))
    }

    override fun onBannerAdLoadFailed(instance: String, ironSourceError: IronSourceError) {
        Logger.debug("IronSourceBannerListener - onBannerAdLoadFailed")

        val errorMessage = ironSourceError.errorMessage
        Logger.debug("IronSourceCachedBannerAd - onFetchError() called")

        // Map the IronSource error code to a request failure
        val errorType = when (ironSourceError.errorCode) {
            501, 502, 505, 524, 526, 527 -> RequestFailure.CONFIGURATION_ERROR
            508 -> RequestFailure.BAD_CREDENTIALS
            509 -> RequestFailure.NO_FILL
            510 -> RequestFailure.UNKNOWN
            520 -> RequestFailure.NETWORK_ERROR
            else -> RequestFailure.UNKNOWN
        }

        fetchResult.set(DisplayableFetchResult(FetchFailure(errorType, errorMessage)))
    }

    override fun onBannerAdShown(instance: String) {
        Logger.debug("IronSourceBannerListener - OnBannerAdShown")
    }

    override fun onBannerAdClicked(instance: String) {
        Logger.debug("IronSourceBannerListener - onBannerAdClicked")
        Logger.debug("IronSourceCachedBannerAd - onClick() called")
        // Clicks go through the cached ad's AdDisplay rather than the fetch future.
        cachedBannerAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onBannerAdLeftApplication(instance: String) {
        Logger.debug("IronSourceBannerListener - onBannerAdLeftApplication")
    }
}
