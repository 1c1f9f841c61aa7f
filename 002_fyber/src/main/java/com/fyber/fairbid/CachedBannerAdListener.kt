/*
 * Connects the banner SDK's callbacks to a pending fetch result and to the cached ad's display
 * streams. A successful load completes the shared SettableFuture with the cached ad. A failed load
 * completes it with a FetchFailure. Impressions and clicks are forwarded to the cached ad's
 * adDisplay. The remaining callbacks only log.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.vungle.ads.BannerAdListener
import com.vungle.ads.BaseAd
import com.vungle.ads.VungleError

class CachedBannerAdListener(
    private val cachedBannerAd: VungleCachedBannerAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : BannerAdListener {

    override fun onAdLoaded(baseAd: BaseAd) {
        Logger.debug("VungleBannerAdListener - onAdLoaded() called")
        Logger.debug("VungleCachedBannerAd - onLoad() triggered")
        fetchResult.set(DisplayableFetchResult(cachedBannerAd))
    }

    override fun onAdStart(baseAd: BaseAd) {
        Logger.debug("VungleBannerAdListener - onAdStart() called")
    }

    override fun onAdImpression(baseAd: BaseAd) {
        Logger.debug("VungleBannerAdListener - onAdImpression() called")
        Logger.debug("VungleCachedBannerAd - onImpression() triggered")
        // The billable impression is signalled by setting this future to true, not by sending a
        // stream event as clicks do.
        cachedBannerAd.adDisplay.billableImpressionListener.set(true)
    }

    override fun onAdEnd(baseAd: BaseAd) {
        Logger.debug("VungleBannerAdListener - onAdEnd() called")
    }

    override fun onAdClicked(baseAd: BaseAd) {
        Logger.debug("VungleBannerAdListener - onAdClicked() called")
        Logger.debug("VungleCachedBannerAd - onClick() triggered")
        cachedBannerAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdLeftApplication(baseAd: BaseAd) {
        Logger.debug("VungleBannerAdListener - onAdLeftApplication() called")
    }

    /**
     * A playback failure leaves both fetchResult and the display streams untouched, so only load
     * outcomes decide the fetch.
     */
    override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
        Logger.debug("VungleBannerAdListener - onAdFailedToPlay() called with error: ${adError.message}")
    }

    override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
        Logger.debug("VungleBannerAdListener - onAdFailedToLoad() called with error: ${adError.message}")
        Logger.debug("VungleCachedBannerAd - onFetchError() triggered - id: ${cachedBannerAd.instanceId} - message: ${adError.localizedMessage}.")
        // The SDK error is mapped to a request failure, and its errorMessage is kept as the
        // failure text.
        fetchResult.set(DisplayableFetchResult(
            FetchFailure(VungleErrorMapper.toRequestFailure(adError), adError.errorMessage)
        ))
    }

}
