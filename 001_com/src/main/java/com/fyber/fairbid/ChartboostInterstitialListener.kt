/*
 * Bridges Chartboost interstitial callbacks into the load future and display of a
 * ChartboostInterstitialCachedAd: a load settles the future with the ad (kept on the cached ad
 * first) or a mapped failure; show, click and dismiss feed the display.
 */
package com.fyber.fairbid

import com.chartboost.sdk.ads.Interstitial
import com.chartboost.sdk.callbacks.InterstitialCallback
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.DismissEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.events.ShowEvent
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

/**
 * Receives Chartboost's interstitial callbacks for one cached ad and writes each outcome into that
 * ad's state, which is the only state the listener uses. The load callback settles the ad's
 * loadFuture. The show, click and dismiss callbacks push into the event streams and the close
 * listener of the ad's display. Chartboost decides the order of the calls.
 */
internal class ChartboostInterstitialListener(
    private val cachedAd: ChartboostInterstitialCachedAd
) : InterstitialCallback {

    override fun onAdLoaded(event: CacheEvent, error: CacheError?) {
        if (error != null) {
            Logger.debug("ChartboostInterstitialCachedAd - onLoadError() called")
            // A non-null error means caching failed, so the mapper turns it into the fetch failure
            // that settles the future, and no interstitial is kept.
            cachedAd.loadFuture.set(DisplayableFetchResult(ChartboostErrorMapper.mapCacheError(error).fetchFailure))
        } else {
            Logger.debug("ChartboostInterstitialCachedAd - onLoad() called")
            // This is set before the future is settled, so whoever the future wakes already finds
            // the interstitial to show.
            cachedAd.interstitial = event.ad as Interstitial
            cachedAd.loadFuture.set(DisplayableFetchResult(cachedAd))
        }
    }

    /**
     * Nothing is reported here, because the display learns of the show only from onAdShown, once
     * its error is known.
     */
    override fun onAdRequestedToShow(event: ShowEvent) {}

    override fun onAdShown(event: ShowEvent, error: ShowError?) {
        if (error == null) {
            Logger.debug("ChartboostInterstitialCachedAd - onImpression() called")
            cachedAd.display.displayEventStream.sendEvent(DisplayResult.SUCCESS)
        } else {
            Logger.debug("ChartboostInterstitialCachedAd - onShowError() called")
            cachedAd.display.displayEventStream.sendEvent(DisplayResult(ChartboostErrorMapper.mapShowError(error)))
        }
    }

    /**
     * The click is sent to the display whether or not an error came with it.
     */
    override fun onAdClicked(event: ClickEvent, error: ClickError?) {
        Logger.debug("ChartboostInterstitialCachedAd - onClick() called")
        cachedAd.display.clickEventStream.sendEvent(true)
    }

    /**
     * This is left empty because display success is already sent from onAdShown, not from this
     * impression callback.
     */
    override fun onImpressionRecorded(event: ImpressionEvent) {}

    override fun onAdDismiss(event: DismissEvent) {
        Logger.debug("ChartboostInterstitialCachedAd - onClose() called")
        cachedAd.display.closeListener.set(true)
    }
}
