/*
 * Adapts Mintegral rewarded-video callbacks to a cached rewarded ad: load results complete the
 * fetch future, and display events go to the ad's AdDisplay streams and listeners. Only the
 * video-load callback counts as a successful fetch, while onLoadSuccess, video completion and
 * end-card callbacks do nothing. On close, the reward outcome is settled before the close listener
 * is completed.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener

internal class MintegralRewardedAdListener(
    private val rewardedAd: MintegralCachedRewardedAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : RewardVideoListener {

    override fun onLoadSuccess(ids: MBridgeIds?) {
    }

    override fun onVideoLoadSuccess(ids: MBridgeIds?) {
        Logger.debug("MintegralCachedRewardedAd - onLoad() triggered")
        // The fetch resolves with the ad itself once the video has loaded, so the caller gets
        // something it can display.
        fetchResult.set(DisplayableFetchResult(rewardedAd))
    }

    override fun onVideoLoadFail(ids: MBridgeIds?, errorMessage: String?) {
        // A null message becomes an empty string for logging and failure mapping, while the
        // FetchFailure keeps the original message, which may be null.
        var error = errorMessage ?: ""
        Logger.debug("MintegralCachedRewardedAd - onFetchError() triggered - $error.")
        fetchResult.set(DisplayableFetchResult(FetchFailure(MintegralErrorMapper.mapError(error), errorMessage)))
    }

    override fun onAdShow(ids: MBridgeIds?) {
        Logger.debug("MintegralCachedRewardedAd - onImpression() triggered")
        rewardedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
        // A complete view grants the reward; any other close, including one with a null
        // RewardInfo, falls through to the false reward below.
        if (rewardInfo?.isCompleteView == true) {
            Logger.debug("MintegralCachedRewardedAd - onCompletion() triggered")
            rewardedAd.adDisplay.rewardListener.set(true)
        }

        Logger.debug("MintegralCachedRewardedAd - onClose() triggered")
        if (!rewardedAd.adDisplay.rewardListener.isDone) {
            rewardedAd.adDisplay.rewardListener.set(false)
        }
        rewardedAd.adDisplay.closeListener.set(true)
    }

    override fun onShowFail(ids: MBridgeIds?, errorMessage: String?) {
        var error = errorMessage ?: ""
        Logger.debug("MintegralCachedRewardedAd - onShowError() triggered - $error.")
        // Show failures are always reported as INTERNAL_ERROR with RequestFailure.INTERNAL,
        // carrying the message or an empty string.
        rewardedAd.adDisplay.displayEventStream.sendEvent(DisplayResult(DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, error, RequestFailure.INTERNAL)))
    }

    override fun onVideoAdClicked(ids: MBridgeIds?) {
        Logger.debug("MintegralCachedRewardedAd - onClick() triggered")
        rewardedAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onVideoComplete(ids: MBridgeIds?) {
    }

    override fun onEndcardShow(ids: MBridgeIds?) {
    }
}
