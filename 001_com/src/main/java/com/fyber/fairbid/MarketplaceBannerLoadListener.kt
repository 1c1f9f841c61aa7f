/*
 * Bridges the marketplace banner load callbacks to one fetch future. A successful load stores the
 * ad on the cached banner wrapper and completes the future with that wrapper. A failure is logged,
 * mapped to a request failure and completes the same future with a failed result.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdLoadError
import com.fyber.marketplace.fairbid.bridge.MarketplaceBannerAd
import com.fyber.marketplace.fairbid.bridge.MarketplaceBannerListener
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridgeAd

internal class MarketplaceBannerLoadListener(
    private val cachedBannerAd: MarketplaceCachedBannerAd,
    private val result: SettableFuture<DisplayableFetchResult>
) : MarketplaceBannerListener {
    override fun onAdLoaded(ad: MarketplaceBridgeAd) {
        // The ad is stored before the future completes, so whoever awaits the result finds a
        // filled wrapper; the cast requires the load to deliver a banner.
        cachedBannerAd.bannerAd = ad as MarketplaceBannerAd
        result.set(DisplayableFetchResult(cachedBannerAd))
    }

    override fun onAdLoadFailed(error: MarketplaceAdLoadError) {
        Logger.error("MarketplaceBannerLoadListener - Failed to load Banner Ad from Fyber Marketplace. Error: $error")
        val failure = MarketplaceErrorMapper.toRequestFailure(error)
        val fetchFailure = FetchFailure(failure, error.errorMessage)
        result.set(DisplayableFetchResult(fetchFailure))
    }
}
