/*
 * Forwards InMobi banner callbacks into the cached banner ad and the pending fetch future. A
 * successful load completes the future with the banner itself. A failed load or fetch first
 * records the status on the banner, then completes the future with an error mapped from the
 * request status. Impressions mark the billable impression, and clicks are passed on to the
 * banner.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener

internal class InMobiBannerListener(
    val bannerAd: InMobiCachedBannerAd,
    val fetchResult: SettableFuture<DisplayableFetchResult>
) : BannerAdEventListener() {

    override fun onAdImpression(inMobiBanner: InMobiBanner) {
        // This callback is what signals a billable impression for the banner's AdDisplay.
        bannerAd.adDisplay.billableImpressionListener.set(true)
    }

    override fun onAdFetchFailed(inMobiBanner: InMobiBanner, inMobiAdRequestStatus: InMobiAdRequestStatus) {
        Logger.debug("InMobiBannerAdListener - onAdFetchFailed() triggered (this should never happen \u2122)")
        bannerAd.onError(inMobiAdRequestStatus)
        // This handles failure the same way as onAdLoadFailed.
        fetchResult.set(DisplayableFetchResult(InMobiErrorMapper.fromRequestStatus(inMobiAdRequestStatus)))
    }

    override fun onAdDisplayed(inMobiBanner: InMobiBanner) {
        Logger.debug("InMobiBannerAdListener - onAdDisplayed() triggered")
    }


    override fun onAdLoadSucceeded(inMobiBanner: InMobiBanner, adMetaInfo: AdMetaInfo) {
        Logger.debug("InMobiBannerAdListener - onAdLoadSucceeded() - do nothing")
        Logger.debug("InMobiCachedBannerAd - onLoad() triggered")
        // On success the future carries the cached banner itself as the displayable result.
        fetchResult.set(DisplayableFetchResult(bannerAd))
    }

    override fun onAdLoadFailed(inMobiBanner: InMobiBanner, inMobiAdRequestStatus: InMobiAdRequestStatus) {
        Logger.debug("InMobiBannerAdListener - onAdLoadFailed() triggered")
        bannerAd.onError(inMobiAdRequestStatus)
        fetchResult.set(DisplayableFetchResult(InMobiErrorMapper.fromRequestStatus(inMobiAdRequestStatus)))
    }

    override fun onAdClicked(inMobiBanner: InMobiBanner, map: MutableMap<Any, Any>) {
        Logger.debug("InMobiBannerAdListener - onAdClicked() triggered")
        bannerAd.onClick()
    }
}
