/*
 * Completes a fetch future from Bigo rewarded-video load callbacks. An error becomes a fetch
 * failure through toFetchFailure. A loaded ad is wrapped in BigoCachedRewardedAd together with a
 * new AdDisplay.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.RewardVideoAd

internal class BigoRewardedLoadListener(private val fetchFuture: SettableFuture<DisplayableFetchResult>) :
    AdLoadListener<RewardVideoAd> {
    private val tag: String = "BigoAdsRewardedLoadListener"

    override fun onError(error: AdError) {
        Logger.debug("$tag - onError: ${error.code} ${error.message}")
        fetchFuture.set(DisplayableFetchResult(error.toFetchFailure()))
    }

    override fun onAdLoaded(rewardedAd: RewardVideoAd) {
        Logger.debug("$tag - onAdLoaded: $rewardedAd")
        // Each loaded ad gets its own display, built with billable impression callbacks enabled.
        val display = AdDisplay
            .newBuilder()
            .supportsBillableImpressionCallback(true)
            .build()
        fetchFuture.set(DisplayableFetchResult(BigoCachedRewardedAd(rewardedAd, display)))
    }
}
