/*
 * Completes a fetch future from Fyber Marketplace native load callbacks. A failure becomes a
 * FetchFailure whose error is mapped to a RequestFailure. A success hands the loaded ad to the
 * cached native ad, which then becomes the fetch result.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdLoadError
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridgeAd
import com.fyber.marketplace.fairbid.bridge.MarketplaceNativeAd
import com.fyber.marketplace.fairbid.bridge.MarketplaceNativeListener

internal class MarketplaceNativeLoadListener(
    private val cachedNativeAd: MarketplaceCachedNativeAd,
    private val result: SettableFuture<DisplayableFetchResult>
) : MarketplaceNativeListener {

    override fun onAdLoadFailed(adLoadError: MarketplaceAdLoadError) {
        Logger.error(
            "MarketplaceNativeLoadListener - " +
                "Failed to load Native Ad from Fyber Marketplace. Error: $adLoadError"
        )

        val fetchError = FetchFailure(
            MarketplaceErrorMapper.toRequestFailure(adLoadError),
            adLoadError.errorMessage
        )

        result.set(DisplayableFetchResult(fetchError))
    }

    override fun onAdLoaded(ad: MarketplaceBridgeAd) {
        // Lets the native title and call-to-action be read in the log line below.
        ad as MarketplaceNativeAd
        Logger.debug(
            "MarketplaceNativeLoadListener - " +
                "DTX native ad loaded successfully. Title: ${ad.adTitle}, CTA: ${ad.adCallToAction}"
        )
        // The cached ad is filled before the future is set, so whoever awaits the result receives
        // an ad that is already ready.
        cachedNativeAd.onNativeAdReady(ad)
        result.set(DisplayableFetchResult(cachedNativeAd))
    }
}
