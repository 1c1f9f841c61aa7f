/*
 * Turns Vungle banner callbacks into mediation results. A load success or load failure completes
 * the fetch future it was given: success carries the cached banner, failure carries a mapped
 * FetchFailure. Clicks and impressions are forwarded to the cached banner's display signals, and
 * the other callbacks only log.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.vungle.ads.BannerAdListener
import com.vungle.ads.BaseAd
import com.vungle.ads.VungleError

internal class VungleBannerFetchListener(
    private val cachedBannerAd: VungleCachedBannerAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : BannerAdListener {

    override fun onAdClicked(baseAd: BaseAd) {
        Logger.debug("VungleBannerAdListener - onAdClicked() called")
        Logger.debug("VungleCachedBannerAd - onClick() triggered")
        // Each click sends one event on the click stream, so repeated clicks are each reported.
        cachedBannerAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdEnd(baseAd: BaseAd) {
        Logger.debug("VungleBannerAdListener - onAdEnd() called")
    }

    override fun onAdFailedToLoad(baseAd: BaseAd, error: VungleError) {
        Logger.debug("VungleBannerAdListener - onAdFailedToLoad() called with error: ${error.message}")
        Logger.debug("VungleCachedBannerAd - onFetchError() triggered - id: ${cachedBannerAd.instanceId} - message: ${error.localizedMessage}.")
        // The SDK error is turned into a FairBid error code by VungleErrorMapper, and the SDK's
        // errorMessage is kept as the failure text, so whoever waits on the fetch sees a failed
        // result rather than an exception.
        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(
                    VungleErrorMapper.map(error),
                    error.errorMessage
                )
            )
        )
    }

    override fun onAdFailedToPlay(baseAd: BaseAd, error: VungleError) {
        Logger.debug("VungleBannerAdListener - onAdFailedToPlay() called with error: ${error.message}")
    }

    override fun onAdImpression(baseAd: BaseAd) {
        Logger.debug("VungleBannerAdListener - onAdImpression() called")
        Logger.debug("VungleCachedBannerAd - onImpression() triggered")
        // A billable impression sets a one-shot listener, not a stream, so it signals once per
        // display.
        cachedBannerAd.adDisplay.billableImpressionListener.set(true)
    }

    override fun onAdLeftApplication(baseAd: BaseAd) {
        Logger.debug("VungleBannerAdListener - onAdLeftApplication() called")
    }

    override fun onAdLoaded(ad: BaseAd) {
        Logger.debug("VungleBannerAdListener - onAdLoaded() called")
        Logger.debug("VungleCachedBannerAd - onLoad() triggered")
        // The cached banner itself becomes the fetch result, so the caller shows the same object
        // whose adDisplay this listener drives.
        fetchResult.set(DisplayableFetchResult(cachedBannerAd))
    }

    override fun onAdStart(baseAd: BaseAd) {
        Logger.debug("VungleBannerAdListener - onAdStart() called")
    }
}
