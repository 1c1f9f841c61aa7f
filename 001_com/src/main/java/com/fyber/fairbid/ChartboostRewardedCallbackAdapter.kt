/*
 * Bridges Chartboost rewarded-ad callbacks into the fetch future and display listeners held by a
 * ChartboostRewardedAd. A load callback settles cachedAd.loadFuture with either a mapped fetch
 * failure or the ad itself, storing the loaded Rewarded object on cachedAd first. Later show,
 * click, reward and dismiss callbacks feed the streams and listeners under cachedAd.display. The
 * reward listener can be set by onRewardEarned before dismissal; onAdDismiss fills it with false
 * only when nothing set it earlier, then signals close.
 */
package com.fyber.fairbid

import com.chartboost.sdk.ads.Rewarded
import com.chartboost.sdk.callbacks.RewardedCallback
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.DismissEvent
import com.chartboost.sdk.events.ExpirationEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.events.RewardEvent
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.events.ShowEvent
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal class ChartboostRewardedCallbackAdapter(private val cachedAd: ChartboostRewardedAd) : RewardedCallback {

    override fun onAdClicked(event: ClickEvent, error: ClickError?) {
        Logger.debug("ChartboostRewardedCachedAd - onClick() called")
        cachedAd.display.clickEventStream.sendEvent(true)
    }

    override fun onAdDismiss(event: DismissEvent) {
        Logger.debug("ChartboostRewardedCachedAd - onClose() called")
        // A positive reward reported earlier leaves the listener done, so dismissal resolves it as
        // not rewarded only when no such reward arrived; the close listener is set afterwards in
        // both cases.
        if (!cachedAd.display.rewardListener.isDone) {
            cachedAd.display.rewardListener.set(false)
        }
        cachedAd.display.closeListener.set(true)
    }

    override fun onAdLoaded(event: CacheEvent, error: CacheError?) {
        if (error != null) {
            val loadError = ChartboostErrorMapper.mapCacheError(error)
            Logger.debug("ChartboostRewardedCachedAd - onLoadError() called")
            cachedAd.loadFuture.set(DisplayableFetchResult(loadError.fetchFailure))
        } else {
            // With no error, the event's ad is cast to Rewarded and kept on cachedAd before the
            // future completes, so a consumer of the result already finds the ad in place.
            val rewardedAd = event.ad as Rewarded
            Logger.debug("ChartboostRewardedCachedAd - onLoad() called")
            cachedAd.rewardedAd = rewardedAd
            cachedAd.loadFuture.set(DisplayableFetchResult(cachedAd))
        }
    }

    override fun onAdRequestedToShow(event: ShowEvent) {}

    override fun onAdShown(event: ShowEvent, error: ShowError?) {
        if (error == null) {
            Logger.debug("ChartboostRewardedCachedAd - onImpression() called")
            cachedAd.display.displayEventStream.sendEvent(DisplayResult.SUCCESS)
        } else {
            val errorReason = ChartboostErrorMapper.mapShowError(error)
            val failure = DisplayResult(errorReason)
            Logger.debug("ChartboostRewardedCachedAd - onShowError() called")
            cachedAd.display.displayEventStream.sendEvent(failure)
        }
    }

    override fun onImpressionRecorded(event: ImpressionEvent) {}

    override fun onRewardEarned(event: RewardEvent) {
        // Only a positive reward amount counts as completion; a reward of zero or below leaves the
        // listener unset, so the later dismissal resolves it as false.
        if (event.reward > 0) {
            Logger.debug("ChartboostRewardedCachedAd - onCompletion() called")
            cachedAd.display.rewardListener.set(true)
        }
    }

    override fun onAdExpired(event: ExpirationEvent) {
        super.onAdExpired(event)
    }
}
