/*
 * Translates Meta rewarded video callbacks into the fetch future and the cached ad's AdDisplay. A
 * successful load completes fetchResult with the cached ad. An error destroys the underlying Meta
 * ad and completes the future with a failure mapped by MetaAdapter. After display, the
 * impression-logging callback emits display success, completion sets the reward to true, and close
 * sets it to false if still unset, destroys the Meta ad and signals close.
 */
package com.fyber.fairbid

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.RewardedVideoAdListener
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.sdk.mediation.adapter.meta.MetaAdapter

class MetaRewardedVideoListener internal constructor(
    private val rewardedVideoAd: MetaCachedRewardedVideoAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
):RewardedVideoAdListener {
    override fun onAdClicked(ad: Ad) {
        Logger.debug("MetaCachedRewardedVideoAd - onClick() triggered")
        rewardedVideoAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdLoaded(ad: Ad) {
        Logger.debug("MetaCachedRewardedVideoAd - onLoad() triggered")
        fetchResult.set(DisplayableFetchResult(rewardedVideoAd))
    }

    override fun onError(ad: Ad, error: AdError) {
        Logger.debug("MetaCachedRewardedVideoAd - onError() triggered - ${error.errorCode} - ${error.errorMessage}.")
        rewardedVideoAd.rewardedVideoAd.destroy()
        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(
                    MetaAdapter.toRequestFailure(error),
                    error.errorMessage
                )
            )
        )
    }

    override fun onRewardedVideoCompleted() {
        Logger.debug("MetaCachedRewardedVideoAd - onCompletion() triggered")
        rewardedVideoAd.adDisplay.rewardListener.set(true)
    }

    override fun onLoggingImpression(ad: Ad) {
        Logger.debug("MetaCachedRewardedVideoAd - onBillableImpression() triggered")
        // Display success is tied to Meta's impression-logging callback rather than to the ad
        // opening.
        rewardedVideoAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onRewardedVideoClosed() {
        Logger.debug("MetaCachedRewardedVideoAd - onClose() triggered")
        // The isDone check keeps a reward already set to true by onRewardedVideoCompleted; a close
        // without completion yields false.
        if (!rewardedVideoAd.adDisplay.rewardListener.isDone) {
            rewardedVideoAd.adDisplay.rewardListener.set(false)
        }
        rewardedVideoAd.rewardedVideoAd.destroy()
        rewardedVideoAd.adDisplay.closeListener.set(true)
    }
}
