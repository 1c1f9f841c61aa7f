/*
 * Adapts the Mintegral reward video listener to the cached ad. Load outcomes settle the fetch
 * future, while show, impression, click and close events go to the display callback's streams and
 * futures. On close, the reward future is set to true only on a complete view and otherwise to
 * false, and this happens before the close future is set.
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

internal class MintegralRewardedLoadListener(
    private val rewardedAd: MintegralCachedRewardedAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : RewardVideoListener {

    override fun onVideoLoadSuccess(mBridgeIds: MBridgeIds?) {
        Logger.debug("MintegralCachedRewardedAd - onLoad() triggered")
        fetchResult.set(DisplayableFetchResult(rewardedAd))
    }

    /**
     * Load success is reported through onVideoLoadSuccess instead, so this callback does nothing.
     */
    override fun onLoadSuccess(mBridgeIds: MBridgeIds?) { }

    override fun onShowFail(mBridgeIds: MBridgeIds?, error: String?) {
        Logger.debug("MintegralCachedRewardedAd - onShowError() triggered - ${error.orEmpty()}.")
        // Display failures are sent to the display stream as an internal error rather than to the
        // fetch future.
        rewardedAd.displayCallback.displayEventStream.sendEvent(
            DisplayResult(
                DisplayResult.Error(
                    DisplayResult.ErrorType.INTERNAL_ERROR, error.orEmpty(),
                    RequestFailure.INTERNAL
                )
            )
        )
    }

    override fun onVideoLoadFail(mBridgeIds: MBridgeIds?, error: String?) {
        Logger.debug("MintegralCachedRewardedAd - onFetchError() triggered - ${error.orEmpty()}.")
        // A null error becomes an empty string for mapping but stays null as the failure message.
        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(MintegralErrorMapper.toRequestFailure(error.orEmpty()), error)
            )
        )
    }

    override fun onAdShow(mBridgeIds: MBridgeIds?) {
        Logger.debug("MintegralCachedRewardedAd - onImpression() triggered")
        rewardedAd.displayCallback.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onAdClose(mBridgeIds: MBridgeIds?, rewardInfo: RewardInfo?) {
        if (rewardInfo?.isCompleteView == true) {
            Logger.debug("MintegralCachedRewardedAd - onCompletion() triggered")
            rewardedAd.displayCallback.rewardListener.set(true)
        }
        Logger.debug("MintegralCachedRewardedAd - onClose() triggered")
        // The isDone check keeps the reward future from being set a second time after a complete
        // view already set it to true.
        if (!rewardedAd.displayCallback.rewardListener.isDone) {
            rewardedAd.displayCallback.rewardListener.set(false)
        }
        rewardedAd.displayCallback.closeListener.set(true)
    }

    override fun onVideoAdClicked(mBridgeIds: MBridgeIds?) {
        Logger.debug("MintegralCachedRewardedAd - onClick() triggered")
        rewardedAd.displayCallback.clickEventStream.sendEvent(true)
    }

    override fun onEndcardShow(mBridgeIds: MBridgeIds?) { }

    override fun onVideoComplete(mBridgeIds: MBridgeIds?) {}
}
