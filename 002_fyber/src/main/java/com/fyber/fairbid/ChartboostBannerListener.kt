/*
 * Handles Chartboost banner callbacks for a single ChartboostBannerCachedAd. The load callback
 * completes that ad's fetchFuture. On success it completes with the cached ad itself, and on
 * failure with the fetch failure mapped by ChartboostErrorMapper. Clicks are forwarded to
 * cachedAd.onClick. The show-request, shown and impression callbacks only log.
 */
package com.fyber.fairbid

import com.chartboost.sdk.ads.Banner
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.events.ShowEvent
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.chartboost.sdk.callbacks.BannerCallback

internal class ChartboostBannerListener(private val cachedAd: ChartboostBannerCachedAd) : BannerCallback {
    override fun onAdLoaded(event: CacheEvent, error: CacheError?) {
        // A non-null error means the load failed. fetchFuture completes with the mapped fetch
        // failure and no banner is stored.
        if (error != null) {
            Logger.debug("ChartboostBannerAdListener - onAdLoaded: event: $event, error: $error")
            val loadError = ChartboostErrorMapper.fromCacheError(error)
            Logger.debug("ChartboostBannerCachedAd - onLoadError() called")
            cachedAd.fetchFuture.set(DisplayableFetchResult(loadError.fetchFailure))
        } else {
            // The cast throws ClassCastException if the event's ad is not a Chartboost Banner.
            val banner = event.ad as Banner
            Logger.debug("ChartboostBannerCachedAd - onLoad() called")
            // The banner is stored before fetchFuture is set, so whoever receives the result finds
            // it present.
            cachedAd.banner = banner
            cachedAd.fetchFuture.set(DisplayableFetchResult(cachedAd))
        }
    }

    override fun onAdRequestedToShow(event: ShowEvent) {
        Logger.debug("ChartboostBannerAdListener - onAdRequestedToShow: event: $event")
    }

    /**
     * A non-null ShowError is only logged; no display failure reaches cachedAd from here.
     */
    override fun onAdShown(event: ShowEvent, error: ShowError?) {
        Logger.debug("ChartboostBannerAdListener - onAdShown: event: $event, error: $error")
    }

    /**
     * The click is forwarded even when a ClickError is present, since the error is not checked.
     */
    override fun onAdClicked(event: ClickEvent, error: ClickError?) {
        cachedAd.onClick()
    }

    /**
     * Impressions are logged only; cachedAd is not told about them from this listener.
     */
    override fun onImpressionRecorded(event: ImpressionEvent) {
        Logger.debug("ChartboostBannerAdListener - onImpressionRecorded: event: $event")
    }
}
