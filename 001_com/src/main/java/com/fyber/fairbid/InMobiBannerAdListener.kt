/*
 * Turns InMobi banner callbacks into the outcome of a FairBid fetch and into display events on
 * bannerAd. A successful load completes fetchResult with bannerAd itself. A fetch or load failure
 * first reports the status to bannerAd through onLoadFailure, then completes fetchResult with the
 * failure mapped by FailureMapper. Later callbacks send clicks on the ad display's click stream
 * and set its billable impression flag.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener

/**
 * bannerAd is both the success value of fetchResult and the target of error and display events.
 */
internal class InMobiBannerAdListener(
    private val bannerAd: InMobiCachedBannerAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : BannerAdEventListener() {

    override fun onAdFetchFailed(inMobiBanner: InMobiBanner, inMobiAdRequestStatus: InMobiAdRequestStatus) {
        Logger.debug("InMobiBannerAdListener - onAdFetchFailed() triggered (this should never happen ™)")
        bannerAd.onLoadFailure(inMobiAdRequestStatus)
        fetchResult.set(DisplayableFetchResult(FailureMapper.toFetchFailure(inMobiAdRequestStatus)))
    }

    override fun onAdDisplayed(inMobiBanner: InMobiBanner) {
        Logger.debug("InMobiBannerAdListener - onAdDisplayed() triggered")
    }

    override fun onAdLoadSucceeded(inMobiBanner: InMobiBanner, adMetaInfo: AdMetaInfo) {
        Logger.debug("InMobiBannerAdListener - onAdLoadSucceeded() - do nothing")

        Logger.debug("InMobiCachedBannerAd - onLoad() triggered")

        fetchResult.set(DisplayableFetchResult(bannerAd))
    }

    override fun onAdLoadFailed(inMobiBanner: InMobiBanner, inMobiAdRequestStatus: InMobiAdRequestStatus) {
        Logger.debug("InMobiBannerAdListener - onAdLoadFailed() triggered")
        bannerAd.onLoadFailure(inMobiAdRequestStatus)
        fetchResult.set(DisplayableFetchResult(FailureMapper.toFetchFailure(inMobiAdRequestStatus)))
    }

    override fun onAdClicked(inMobiBanner: InMobiBanner, map: Map<Any, Any>) {
        Logger.debug("InMobiBannerAdListener - onAdClicked() triggered")
        Logger.debug("InMobiCachedBannerAd - onClick() triggered")
        // Each click callback emits true on the stream once.
        bannerAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdImpression(inMobiBanner: InMobiBanner) {
        // Set to true on every impression callback and never reset here.
        bannerAd.adDisplay.billableImpressionListener.set(true)
    }
}
