/*
 * Adapts a Chartboost rewarded ad at one location to the InternalCachedAd contract. load() creates
 * a Rewarded with a ChartboostRewardedCallback that is handed this instance, then caches it.
 * onLoad and onLoadError complete the single fetchResult future, and show-time callbacks feed the
 * AdDisplay streams and futures. show() plays only when the ad is cached and otherwise reports
 * NOT_READY.
 */
package com.fyber.fairbid

import com.chartboost.sdk.ads.Rewarded
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal class ChartboostRewardedCachedAd constructor(
    val adDisplay: AdDisplay,
    private val location: String
) : InternalCachedAd {
    /**
     * This future is created once per instance, and every load() call returns it.
     */
    val fetchResult = SettableFuture.create<DisplayableFetchResult>()
    var rewardedAd: Rewarded? = null

    override fun load(options: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("ChartboostRewardedCachedAd - load() called")
        // Programmatic (PMN) loads are answered at once with NO_FILL, and no Rewarded is created.
        if (options.isPmnLoad) {
            fetchResult.set(DisplayableFetchResult(FetchFailure(RequestFailure.NO_FILL,
                "Chartboost does not have programmatic rewarded ads.")))
        } else {
            val networkCallback = ChartboostRewardedCallback(this)
            rewardedAd = Rewarded(location, networkCallback)
            rewardedAd?.cache()
        }

        return fetchResult
    }

    override fun show(): AdDisplay {
        Logger.debug("ChartboostRewardedCachedAd - show() called")
        // Copying the mutable property into a local lets the null check smart-cast it for the
        // show() call.
        @Suppress("NAME_SHADOWING")
        val rewardedAd = rewardedAd
        if (!isAvailable() || rewardedAd == null) {
            Logger.error("ChartboostInterstitialCachedAd - Rewarded was not loaded")
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        } else {
            rewardedAd.show()
        }
        return adDisplay
    }

    /**
     * This is false before load() has created a Rewarded, and false while that ad is not cached.
     */
    override fun isAvailable(): Boolean = rewardedAd?.isCached() ?: false

    override fun onImpression() {
        Logger.debug("ChartboostRewardedCachedAd - onImpression() called")
        adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onLoad(ad: Any?) {
        Logger.debug("ChartboostRewardedCachedAd - onLoad() called")
        // The callback's ad replaces the field, and the cast throws ClassCastException if the ad
        // is not a Rewarded.
        rewardedAd = ad as Rewarded
        fetchResult.set(DisplayableFetchResult(this))
    }

    override fun onLoadError(error: ShowFailure) {
        Logger.debug("ChartboostRewardedCachedAd - onLoadError() called")
        // The cast requires a ChartboostLoadError, and its fetchFailure becomes the fetch result.
        fetchResult.set(DisplayableFetchResult((error as ChartboostLoadError).fetchFailure))
    }

    override fun onShowError(error: ShowFailure?) {
        Logger.debug("ChartboostRewardedCachedAd - onShowError() called")
        adDisplay.displayEventStream.sendEvent(
            DisplayResult((error as ChartboostDisplayFailure).displayError)
        )
    }

    override fun onClose() {
        Logger.debug("ChartboostRewardedCachedAd - onClose() called")
        // The reward is completed with false only if onReward has not already set it, so closing
        // without a reward still resolves the future.
        if (!adDisplay.rewardListener.isDone) {
            adDisplay.rewardListener.set(false)
        }
        adDisplay.closeListener.set(true)
    }

    override fun onClick() {
        Logger.debug("ChartboostRewardedCachedAd - onClick() called")
        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onReward() {
        Logger.debug("ChartboostRewardedCachedAd - onCompletion() called")
        adDisplay.rewardListener.set(true)
    }

}
