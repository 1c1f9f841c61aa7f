/*
 * Connects marketplace banner load callbacks to a fetch future that the caller supplies and waits
 * on. A failure completes the future with a FetchFailure mapped from the bridge error. A success
 * stores the loaded banner on the cached ad and completes the future with that cached ad.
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

internal class MarketplaceBannerLoadListener(private val cachedBannerAd: CachedBannerAd,
                                             private val result: SettableFuture<DisplayableFetchResult>) : MarketplaceBannerListener {

    override fun onAdLoadFailed(error: MarketplaceAdLoadError) {
        Logger.error("MarketplaceBannerLoadListener - Failed to load Banner Ad from Fyber Marketplace. Error: $error")

        result.set(DisplayableFetchResult(FetchFailure(error.toRequestFailure(), error.errorMessage)))
    }

    override fun onAdLoaded(ad: MarketplaceBridgeAd) {
        // The banner is stored before the future completes, so waiters receive a cached ad that
        // already holds it. A non-banner bridge ad would throw ClassCastException here, and the
        // future would stay unset.
        cachedBannerAd.bannerAd = ad as MarketplaceBannerAd
        result.set(DisplayableFetchResult(cachedBannerAd))
    }
}
