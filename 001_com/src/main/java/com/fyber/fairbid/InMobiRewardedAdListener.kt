/*
 * Passes InMobi interstitial callbacks for a rewarded placement into the fetch future and into the
 * AdDisplay of the wrapped InMobiCachedRewardedAd. Load callbacks complete fetchResult, either
 * with the cached ad itself or with a failure from FailureMapper. Display callbacks push events
 * onto the ad's display and click streams and set its reward, close and billable-impression
 * futures. Unlocking rewards sets the reward true, and closing sets it false only when it is still
 * pending, so after a close both reward and close are resolved.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener

internal class InMobiRewardedAdListener(
    private val rewardedAd: InMobiCachedRewardedAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : InterstitialAdEventListener() {

    override fun onAdDisplayed(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
        Logger.debug("${rewardedAd.logTag} - onImpression() triggered")

        // Success is signalled when InMobi reports the ad as shown, which is separate from the
        // billable impression reported in onAdImpression.
        rewardedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {
        Logger.debug("${rewardedAd.logTag} - onShowError() triggered.")

        // InMobi supplies no reason here, so a fixed internal error with a generic message is
        // reported.
        val displayResult = DisplayResult(
            DisplayResult.Error(
                DisplayResult.ErrorType.INTERNAL_ERROR,
                "Ad Failed to Show",
                RequestFailure.INTERNAL
            )
        )

        rewardedAd.adDisplay.displayEventStream.sendEvent(displayResult)
    }

    override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {
        Logger.debug("${rewardedAd.logTag} - onClose() triggered")

        // A reward already granted by onRewardsUnlocked stays true, and the reward future is
        // settled before the close future is set.
        if (!rewardedAd.adDisplay.rewardListener.isDone) {
            rewardedAd.adDisplay.rewardListener.set(false)
        }
        rewardedAd.adDisplay.closeListener.set(true)
    }

    override fun onRewardsUnlocked(inMobiInterstitial: InMobiInterstitial, map: Map<Any?, Any?>) {
        Logger.debug("${rewardedAd.logTag} - onCompletion() triggered")

        // The reward map's contents are ignored, so any unlock counts as rewarded.
        rewardedAd.adDisplay.rewardListener.set(true)
    }

    override fun onAdLoadSucceeded(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
        Logger.debug("${rewardedAd.logTag} - onLoad() triggered")

        // A successful load completes the fetch with the same cached ad that owns this listener.
        fetchResult.set(DisplayableFetchResult(rewardedAd))
    }

    override fun onAdLoadFailed(
        inMobiInterstitial: InMobiInterstitial,
        status: InMobiAdRequestStatus
    ) {
        Logger.debug("${rewardedAd.logTag} - onFetchError() triggered - ${status.statusCode} - ${status.message}.")

        val failure = FailureMapper.toFetchFailure(status)
        fetchResult.set(DisplayableFetchResult(failure))
    }

    override fun onAdImpression(inMobiInterstitial: InMobiInterstitial) {
        Logger.debug("${rewardedAd.logTag} - onBillableImpression() triggered")

        rewardedAd.adDisplay.billableImpressionListener.set(true)
    }

    override fun onAdClicked(inMobiInterstitial: InMobiInterstitial, map: Map<Any?, Any?>) {
        Logger.debug("${rewardedAd.logTag} - onClick() triggered")

        // Clicks go to an event stream rather than a one-shot future, so every click is sent.
        rewardedAd.adDisplay.clickEventStream.sendEvent(true)
    }
}
