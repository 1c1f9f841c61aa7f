/*
 * Feeds Chartboost interstitial callbacks back into a ChartboostInterstitialCachedAd. A load
 * result settles its fetchFuture. A successful show becomes an impression, a show error becomes a
 * display error event, and clicks and dismissals go to the cached ad's click and close handlers.
 * On success, the cached ad is both the owner of the future and the value the future is settled
 * with.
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
 * [InterstitialCallback] implementation, responsible of forwarding
 * the status of a Chartboost ad to a [ChartboostInterstitialCachedAd].
 *
 */
internal class ChartboostCachedAdCallback(
    private val cachedAd: ChartboostInterstitialCachedAd
) : InterstitialCallback {

    //region - InterstitialCallback

    override fun onAdLoaded(event: CacheEvent, error: CacheError?) {
        if (error != null) {
            val fetchError = ChartboostErrorMapper.fromCacheError(error)
            Logger.debug("ChartboostInterstitialCachedAd - onLoadError() called")
            cachedAd.fetchFuture.set(DisplayableFetchResult(fetchError.fetchFailure))
        } else {
            // On success the event's ad is cast to Interstitial, so any other ad type would throw
            // ClassCastException here.
            val interstitialAd = event.ad as Interstitial
            Logger.debug("ChartboostInterstitialCachedAd - onLoad() called")

            // The interstitial is stored before the future is settled, so code woken by the future
            // already finds it on the cached ad.
            cachedAd.interstitialAd = interstitialAd

            cachedAd.fetchFuture.set(
                DisplayableFetchResult(cachedAd)
            )
        }
    }

    override fun onImpressionRecorded(event: ImpressionEvent) {
        // no-op
    }

    override fun onAdRequestedToShow(event: ShowEvent) {
        // no-op
    }

    override fun onAdShown(event: ShowEvent, error: ShowError?) {
        if (error == null) {
            cachedAd.onImpression()
        } else {
            // ChartboostErrorMapper maps the show error, and the result is wrapped so that its
            // displayError can be sent as the display result.
            val displayFailure = ChartboostDisplayFailure(error.let(ChartboostErrorMapper::fromShowError))
            Logger.debug("ChartboostInterstitialCachedAd - onShowError() called")
            cachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult(displayFailure.displayError))
        }
    }

    override fun onAdClicked(event: ClickEvent, error: ClickError?) {
        // The click is forwarded even when a ClickError is present.
        cachedAd.onClick()
    }

    override fun onAdDismiss(event: DismissEvent) {
        cachedAd.onClose()
    }

    //endregion
}
