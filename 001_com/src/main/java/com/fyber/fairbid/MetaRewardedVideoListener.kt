/*
 * Turns the rewarded video callbacks into the SDK's futures and event streams. The load outcome
 * completes the fetch future, either with the cached ad wrapper or with a mapped failure. After
 * that, impressions, clicks, reward and close are reported through the wrapper's adDisplay. The
 * native ad is destroyed both on load error and on close.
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

internal class MetaRewardedVideoListener(
    private val rewardedVideoAd: MetaCachedRewardedVideoAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : RewardedVideoAdListener {

    override fun onAdLoaded(ad: Ad) {
        Logger.debug("MetaCachedRewardedVideoAd - onLoad() triggered")
        fetchResult.set(DisplayableFetchResult(rewardedVideoAd))
    }

    override fun onError(ad: Ad, error: AdError) {
        Logger.debug("MetaCachedRewardedVideoAd - onError() triggered - ${error.errorCode} - ${error.errorMessage}.")
        // The failed ad is released before the failure is reported, so the native ad is already
        // destroyed by the time the fetch result is set.
        rewardedVideoAd.rewardedVideoAd.destroy()

        val failedFetchResult = FacebookErrorMapper.toRequestFailure(error)
        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(
                    failedFetchResult,
                    error.errorMessage
                )
            )
        )
    }

    override fun onRewardedVideoCompleted() {
        Logger.debug("MetaCachedRewardedVideoAd - onCompletion() triggered")
        // Rewarded this user
        rewardedVideoAd.adDisplay.rewardListener.set(true)
    }

    override fun onLoggingImpression(ad: Ad) {
        Logger.debug("MetaCachedRewardedVideoAd - onBillableImpression() triggered")
        // The billable impression, not the start of playback, is what marks the display as
        // successful.
        rewardedVideoAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onRewardedVideoClosed() {
        Logger.debug("MetaCachedRewardedVideoAd - onClose() triggered")
        // avoid setting 'rewarded = false' if user has already been rewarded
        if(!rewardedVideoAd.adDisplay.rewardListener.isDone) {
            rewardedVideoAd.adDisplay.rewardListener.set(false)
        }

        // Reward is settled before the ad is destroyed and the close signal is sent, so a listener
        // reacting to close already has a reward outcome.
        rewardedVideoAd.rewardedVideoAd.destroy()
        rewardedVideoAd.adDisplay.closeListener.set(true)
    }

    override fun onAdClicked(ad: Ad) {
        Logger.debug("MetaCachedRewardedVideoAd - onClick() triggered")
        rewardedVideoAd.adDisplay.clickEventStream.sendEvent(true)
    }
}
