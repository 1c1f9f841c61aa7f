/*
 * Completes a fetch future from the marketplace's rewarded load callbacks. A loaded ad is stored
 * on the cached ad wrapper, and that wrapper becomes the successful result. A failure is logged
 * and turned into a fetch failure that carries a mapped request failure and the error's message.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdLoadError
import com.fyber.marketplace.fairbid.bridge.MarketplaceRewardedAd
import com.fyber.marketplace.fairbid.bridge.MarketplaceRewardedListener

internal class MarketplaceRewardedLoadListener(
    private val cachedRewardedAd: CachedRewardedAd,
    private val result: SettableFuture<DisplayableFetchResult>
) : MarketplaceRewardedListener {

    override fun onAdLoaded(ad: MarketplaceRewardedAd) {
        // The ad is stored before the future is set, so waiters find it already in place.
        cachedRewardedAd.marketplaceAd = ad
        val outcome = DisplayableFetchResult(cachedRewardedAd)
        result.set(outcome)
    }

    override fun onAdLoadFailed(error: MarketplaceAdLoadError) {
        Logger.error("MarketplaceRewardedLoadListener - Failed to load Rewarded Ad from Fyber Marketplace. Error: $error")
        val errorMessage = FetchFailure(
            MarketplaceErrorMapper.toRequestFailure(error),
            error.errorMessage
        )

        val outcome = DisplayableFetchResult(errorMessage)
        result.set(outcome)
    }
}
