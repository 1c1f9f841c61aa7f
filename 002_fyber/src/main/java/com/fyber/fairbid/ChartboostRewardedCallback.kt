/*
 * Translates Chartboost rewarded-ad callbacks into the cached ad's state. Load results complete
 * its fetch result. Show, click, dismiss and reward events go to the cached ad's handlers or its
 * display stream.
 */
package com.fyber.fairbid

import com.chartboost.sdk.ads.Rewarded
import com.chartboost.sdk.callbacks.RewardedCallback
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.DismissEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.events.RewardEvent
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.events.ShowEvent
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal class ChartboostRewardedCallback(
    private val cachedAd: ChartboostRewardedCachedAd
) : RewardedCallback {

    /**
     * A non-null error marks a failed load, and the fetch result is completed with the mapped
     * fetch failure.
     */
    override fun onAdLoaded(event: CacheEvent, error: CacheError?) {
        if (error != null) {
            val adError = AdErrorMapper.fromCacheError(error)

            Logger.debug("ChartboostRewardedCachedAd - onLoadError() called")
            cachedAd.fetchResult.set(DisplayableFetchResult(adError.fetchFailure))
        } else {
            val ad = event.ad as Rewarded

            Logger.debug("ChartboostRewardedCachedAd - onLoad() called")
            // The loaded ad is stored before the fetch result is set, so anyone woken by the
            // result finds rewardedAd already assigned.
            cachedAd.rewardedAd = ad
            cachedAd.fetchResult.set(DisplayableFetchResult(cachedAd))
        }
    }

    override fun onAdRequestedToShow(event: ShowEvent) {
        // no-op
    }

    /**
     * An impression is counted only when showing succeeded. A show error is mapped to a display
     * failure and sent on the display stream instead.
     */
    override fun onAdShown(event: ShowEvent, error: ShowError?) {
        if (error == null) {
            cachedAd.onImpression()
        } else {
            val displayFailure = ChartboostDisplayFailure(AdErrorMapper.fromShowError(error))
            Logger.debug("ChartboostRewardedCachedAd - onShowError() called")
            cachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult(displayFailure.error))
        }
    }

    override fun onAdClicked(event: ClickEvent, error: ClickError?) {
        // The click is forwarded whether or not a click error is present.
        cachedAd.onClick()
    }

    override fun onImpressionRecorded(event: ImpressionEvent) {
        // no-op
    }

    override fun onAdDismiss(event: DismissEvent) {
        cachedAd.onClose()
    }

    override fun onRewardEarned(event: RewardEvent) {
        // Only a positive reward amount triggers onReward. Zero or negative amounts are dropped.
        if (event.reward > 0) {
            cachedAd.onReward()
        }
    }
}
