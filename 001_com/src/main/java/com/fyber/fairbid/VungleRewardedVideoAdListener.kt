/*
 * Turns Vungle rewarded-ad callbacks into fetch and display signals for one cached rewarded ad. A
 * load result completes the fetch future with either the ad or a failure. Playback events set the
 * ad's display object in turn: start, impression, click, reward and close. A play failure goes out
 * as an internal-error display result.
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

internal class VungleRewardedVideoAdListener(
    private val cachedRewardedVideoAd: VungleCachedRewardedAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : RewardedAdListener {

    override fun onAdLoaded(baseAd: BaseAd) {
        Logger.debug("VungleRewardedVideoAdListener - onAdLoaded() called")
        Logger.debug(
            "VungleCachedRewardedVideoAd - onLoad() triggered"
        )
        // Completes the fetch future with the cached ad itself, so the caller gets an ad that can
        // be shown.
        fetchResult.set(DisplayableFetchResult(cachedRewardedVideoAd))
    }

    override fun onAdStart(baseAd: BaseAd) {
        Logger.debug("VungleRewardedVideoAdListener - onAdStart() called")
        Logger.debug(
            "VungleCachedRewardedVideoAd - onStart() triggered"
        )

        // The start of playback is what counts as a successful display.
        cachedRewardedVideoAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onAdImpression(baseAd: BaseAd) {
        Logger.debug("VungleRewardedVideoAdListener - onAdImpression() called")
        Logger.debug(
            "VungleCachedRewardedVideoAd - onImpression() triggered"
        )

        // Marks the billable impression as done on the ad's display object.
        cachedRewardedVideoAd.adDisplay.billableImpressionListener.set(true)
    }

    override fun onAdClicked(baseAd: BaseAd) {
        Logger.debug("VungleRewardedVideoAdListener - onAdClicked() called")
        Logger.debug(
            "VungleCachedRewardedVideoAd - onClick() triggered"
        )

        cachedRewardedVideoAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdRewarded(baseAd: BaseAd) {
        Logger.debug("VungleRewardedVideoAdListener - onAdRewarded() called")
        Logger.debug(
            "VungleCachedRewardedVideoAd - onCompletion() triggered"
        )

        // Completes the reward future with true when the user earns the reward.
        cachedRewardedVideoAd.adDisplay.rewardListener.set(true)
    }

    override fun onAdEnd(baseAd: BaseAd) {
        Logger.debug("VungleRewardedVideoAdListener - onAdEnd() called")
        Logger.debug(
            "VungleCachedRewardedVideoAd - onClose() triggered"
        )

        // If no reward was given before the ad ends, the reward future is completed with false, so
        // anything waiting on it is not left pending.
        if (!cachedRewardedVideoAd.adDisplay.rewardListener.isDone) {
            cachedRewardedVideoAd.adDisplay.rewardListener.set(false)
        }

        // The close signal is set only after the reward future has been settled.
        cachedRewardedVideoAd.adDisplay.closeListener.set(true)
    }

    override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
        Logger.debug(
            "VungleRewardedVideoAdListener - onAdFailedToLoad() called with error: ${adError.message}"
        )

        Logger.debug(
            "VungleCachedRewardedVideoAd - onFetchError() triggered - " +
                    "id: ${cachedRewardedVideoAd.instanceId} - " +
                    "message: ${adError.localizedMessage}."
        )

        // Maps the Vungle error with VungleErrorMapper.map and keeps its message as the failure text.
        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(
                    VungleErrorMapper.map(adError),
                    adError.message
                )
            )
        )
    }

    override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
        Logger.debug(
            "VungleRewardedVideoAdListener - onAdFailedToPlay() called with error: ${adError.message}"
        )

        Logger.debug(
            "VungleCachedRewardedVideoAd - onShowError() triggered - " +
                    "id: ${cachedRewardedVideoAd.instanceId} - " +
                    "message: ${adError.localizedMessage}."
        )

        // Every play failure is reported as INTERNAL_ERROR, with the mapped request failure
        // attached.
        val result = DisplayResult(
            DisplayResult.Error(
                DisplayResult.ErrorType.INTERNAL_ERROR,
                adError.errorMessage,
                VungleErrorMapper.map(adError)
            )
        )

        cachedRewardedVideoAd.adDisplay.displayEventStream.sendEvent(result)
    }

    /**
     * Leaving the app is not forwarded to the display object.
     */
    override fun onAdLeftApplication(baseAd: BaseAd) {}
}
