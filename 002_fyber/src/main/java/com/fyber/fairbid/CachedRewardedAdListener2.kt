/*
 * Translates Vungle rewarded-ad callbacks into FairBid lifecycle signals for one
 * VungleCachedRewardedVideoAd. Load outcomes complete the fetchResult future, with either the
 * cached ad itself or a FetchFailure mapped by VungleErrorMapper. Display-time callbacks push
 * events or set futures on the ad's adDisplay for click, start, impression, reward, close and play
 * failure.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.vungle.ads.BaseAd
import com.vungle.ads.RewardedAdListener
import com.vungle.ads.VungleError

internal class CachedRewardedAdListener2 constructor(
    private val cachedRewardedVideoAd: VungleCachedRewardedVideoAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : RewardedAdListener {
    override fun onAdClicked(baseAd: BaseAd) {
        Logger.debug("VungleRewardedVideoAdListener - onAdClicked() called")
        Logger.debug("VungleCachedRewardedVideoAd - onClick() triggered")
        cachedRewardedVideoAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdEnd(baseAd: BaseAd) {
        Logger.debug("VungleRewardedVideoAdListener - onAdEnd() called")
        Logger.debug("VungleCachedRewardedVideoAd - onClose() triggered")
        // If the ad ends without onAdRewarded having fired, the reward future is completed with
        // false so it does not stay pending. The isDone check keeps a true already set by
        // onAdRewarded. It is settled before closeListener, so the reward outcome is known by the
        // time close is signalled.
        if (!cachedRewardedVideoAd.adDisplay.rewardListener.isDone) {
            cachedRewardedVideoAd.adDisplay.rewardListener.set(false)
        }
        cachedRewardedVideoAd.adDisplay.closeListener.set(true)
    }

    override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
        Logger.debug("VungleRewardedVideoAdListener - onAdFailedToLoad() called with error: ${adError.message}")
        Logger.debug(
            "VungleCachedRewardedVideoAd - onFetchError() triggered - id: ${cachedRewardedVideoAd.id}" +
                    " - message: ${adError.localizedMessage}."
        )
        // The Vungle error is mapped to a RequestFailure, and the fetch future is completed with a
        // failure result, so a caller waiting on the load gets an outcome.
        fetchResult.set(
            DisplayableFetchResult(FetchFailure(VungleErrorMapper.toRequestFailure(adError), adError.message))
        )
    }

    override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
        Logger.debug("VungleRewardedVideoAdListener - onAdFailedToPlay() called with error: ${adError.message}")
        Logger.debug(
            "VungleCachedRewardedVideoAd - onShowError() triggered - id: ${cachedRewardedVideoAd.id}" +
                    " - message: ${adError.localizedMessage}."
        )
        // Play failures are always reported as INTERNAL_ERROR, and the Vungle error message and
        // mapped RequestFailure are carried along as detail.
        val result = DisplayResult(
            DisplayResult.Error(
                DisplayResult.ErrorType.INTERNAL_ERROR,
                adError.errorMessage,
                VungleErrorMapper.toRequestFailure(adError)
            )
        )
        cachedRewardedVideoAd.adDisplay.displayEventStream.sendEvent(result)
    }

    override fun onAdImpression(baseAd: BaseAd) {
        Logger.debug("VungleRewardedVideoAdListener - onAdImpression() called")
        Logger.debug("VungleCachedRewardedVideoAd - onImpression() triggered")
        // This callback is what marks the impression billable, while onAdStart separately reports
        // display SUCCESS.
        cachedRewardedVideoAd.adDisplay.billableImpressionListener.set(true)
    }

    /**
     * Leaving the application produces no FairBid event.
     */
    override fun onAdLeftApplication(baseAd: BaseAd) {
        /* no-op */
    }

    override fun onAdLoaded(baseAd: BaseAd) {
        Logger.debug("VungleRewardedVideoAdListener - onAdLoaded() called")
        Logger.debug("VungleCachedRewardedVideoAd - onLoad() triggered")
        // A successful load completes the fetch future with the cached ad, which callers later
        // show.
        fetchResult.set(DisplayableFetchResult(cachedRewardedVideoAd))
    }

    override fun onAdRewarded(baseAd: BaseAd) {
        Logger.debug("VungleRewardedVideoAdListener - onAdRewarded() called")
        Logger.debug("VungleCachedRewardedVideoAd - onCompletion() triggered")
        cachedRewardedVideoAd.adDisplay.rewardListener.set(true)
    }

    override fun onAdStart(baseAd: BaseAd) {
        Logger.debug("VungleRewardedVideoAdListener - onAdStart() called")
        Logger.debug("VungleCachedRewardedVideoAd - onStart() triggered")
        cachedRewardedVideoAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }
}
