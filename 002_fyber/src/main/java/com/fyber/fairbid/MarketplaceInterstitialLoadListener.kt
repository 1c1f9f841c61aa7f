/*
 * Completes a fetch future from Fyber Marketplace interstitial load callbacks, handing back either
 * the cached ad holding the loaded ad or a failure mapped from the marketplace error.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdLoadError
import com.fyber.marketplace.fairbid.bridge.MarketplaceInterstitialAd
import com.fyber.marketplace.fairbid.bridge.MarketplaceInterstitialListener

class MarketplaceInterstitialLoadListener(
    @JvmField val cachedInterstitialAd: MarketplaceCachedInterstitialAd,
    @JvmField val result: SettableFuture<DisplayableFetchResult>,
) : MarketplaceInterstitialListener {

    override fun onAdLoaded(ad: MarketplaceInterstitialAd) {
        // The ad is stored on the cached wrapper before the future is set, so code woken by the
        // result finds it ready.
        cachedInterstitialAd.interstitialAd = ad
        DisplayableFetchResult(cachedInterstitialAd).also {
            result.set(it)
        }
    }

    override fun onAdLoadFailed(e: MarketplaceAdLoadError) {
        Logger.error("MarketplaceInterstitialLoadListener - Failed to load Interstitial Ad from Fyber Marketplace. Error: $e")
        // MarketplaceErrorMapper turns the marketplace error into a RequestFailure, and the
        // error's message travels with the FetchFailure.
        val request = MarketplaceErrorMapper.toRequestFailure(e)
        val fetchFailure = FetchFailure(request, e.errorMessage)
        DisplayableFetchResult(fetchFailure).also {
            result.set(it)
        }
    }
}
