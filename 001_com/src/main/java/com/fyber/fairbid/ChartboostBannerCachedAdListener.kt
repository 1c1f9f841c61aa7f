/*
 * Forwards banner callbacks from the imported ad library to a ChartboostBannerCachedAd. A load
 * result completes the ad's pending future, either with a mapped fetch failure or with the ad
 * itself after its banner is stored. Clicks are pushed onto the ad display's click stream, while
 * show, show-request and impression callbacks are only logged.
 */
package com.fyber.fairbid

import com.chartboost.sdk.ads.Banner
import com.chartboost.sdk.callbacks.BannerCallback
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.events.ShowEvent
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

class ChartboostBannerCachedAdListener(
    private val cachedAd: ChartboostBannerCachedAd
) : BannerCallback {

    override fun onAdLoaded(event: CacheEvent, error: CacheError?) {
        // A non-null error wins even if the event carries an ad. The error is converted by
        // ChartboostErrorMapper, and only its fetch failure is kept.
        if (error != null) {
            Logger.debug("ChartboostBannerAdListener - onAdLoaded: event: $event, error: $error")
            val errorAdResult = ChartboostErrorMapper.mapCacheError(error)
            Logger.debug("ChartboostBannerCachedAd - onLoadError() called")
            cachedAd.pendingFuture.set(DisplayableFetchResult(errorAdResult.fetchFailure))
        } else {
            // The banner is assigned before the future completes, so code waiting on the future
            // finds it already set.
            val banner = event.ad as Banner
            Logger.debug("ChartboostBannerCachedAd - onLoad() called")
            cachedAd.banner = banner
            cachedAd.pendingFuture.set(DisplayableFetchResult(cachedAd))
        }
    }

    override fun onAdShown(event: ShowEvent, error: ShowError?) {
        Logger.debug("ChartboostBannerAdListener - onAdShown: event: $event, error: $error")
    }

    override fun onAdRequestedToShow(event: ShowEvent) {
        Logger.debug("ChartboostBannerAdListener - onAdRequestedToShow: event: $event")
    }

    override fun onAdClicked(event: ClickEvent, error: ClickError?) {
        Logger.debug("ChartboostBannerCachedAd - onClick() called")
        // Every click sends true, so repeated clicks send repeated events.
        cachedAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onImpressionRecorded(event: ImpressionEvent) {
        Logger.debug("ChartboostBannerAdListener - onImpressionRecorded: event: $event")
    }

}
