/*
 * Completes a placement fetch from the callbacks of a Marketplace rewarded ad load, on success or
 * failure.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdLoadError
import com.fyber.marketplace.fairbid.bridge.MarketplaceRewardedAd
import com.fyber.marketplace.fairbid.bridge.MarketplaceRewardedListener

/**
 * Listens for the callback loading a Rewarded Ad using the Fyber Marketplace APIs.
 *
 * @param cachedRewardedAd instance of [MarketplaceCachedRewardedAd]
 * @param result instance of SettableFuture to complete the placement fetch future
 */
class MarketplaceRewardedLoadListener(
    private val cachedRewardedAd: MarketplaceCachedRewardedAd,
    private val result: SettableFuture<DisplayableFetchResult>
): MarketplaceRewardedListener {

    override fun onAdLoaded(ad: MarketplaceRewardedAd) {
        // The ad is stored before the future is set, so any code that reacts to the result finds
        // the loaded ad on cachedRewardedAd.
        cachedRewardedAd.rewardedAd = ad
        result.set(DisplayableFetchResult(cachedRewardedAd))
    }

    override fun onAdLoadFailed(adLoadError: MarketplaceAdLoadError) {
        Logger.error("MarketplaceRewardedLoadListener - Failed to load Rewarded Ad from Fyber Marketplace. Error: $adLoadError")
        // The Marketplace error is mapped to a FairBid request failure, and its own message is
        // kept as the failure message.
        result.set(
            DisplayableFetchResult(
                FetchFailure(
                    MarketplaceErrorMapper.toRequestFailure(adLoadError),
                    message = adLoadError.errorMessage
                )
            )
        )
    }
}
