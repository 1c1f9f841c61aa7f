/*
 * Bridges Mintegral's new-interstitial callbacks to the cached interstitial's fetch future and
 * display streams. A load outcome completes fetchResult once, either with the ad itself or with a
 * mapped FetchFailure. After that, show, click, close and show-failure callbacks are forwarded to
 * the ad's adDisplay. Campaign-load, video-complete, end-card and reward-close callbacks are
 * ignored.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

class MintegralCachedInterstitialListener(
    private val interstitialAd: CachedInterstitialAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : NewInterstitialListener {

    /**
     * Left empty because the fetch is completed only once resources have loaded, in
     * onResourceLoadSuccess.
     */
    override fun onLoadCampaignSuccess(ids: MBridgeIds?) {}

    override fun onResourceLoadSuccess(ids: MBridgeIds?) {
        Logger.debug("MintegralCachedInterstitialAd - onLoad() triggered")
        fetchResult.set(DisplayableFetchResult(interstitialAd))
    }

    override fun onResourceLoadFail(ids: MBridgeIds?, errorMsg: String?) {
        Logger.debug("MintegralCachedInterstitialAd - onFetchError() triggered - ${errorMsg.orEmpty()}.")
        // A null message is mapped as an empty string, but the raw message, possibly null, is kept
        // in the FetchFailure.
        fetchResult.set(DisplayableFetchResult(
            FetchFailure(
                ErrorMapper.mapError(errorMsg.orEmpty()),
                errorMsg
            )
        ))
    }

    override fun onAdShow(ids: MBridgeIds?) {
        Logger.debug("MintegralCachedInterstitialAd - onImpression() triggered")
        interstitialAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onAdClicked(ids: MBridgeIds?) {
        Logger.debug("MintegralCachedInterstitialAd - onClick() triggered")
        interstitialAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onVideoComplete(ids: MBridgeIds?) {}

    override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
        Logger.debug("MintegralCachedInterstitialAd - onClose() triggered")
        // Closing completes the close listener; the RewardInfo is not used.
        interstitialAd.adDisplay.closeListener.set(true)
    }

    override fun onAdCloseWithNIReward(ids: MBridgeIds?, rewardInfo: RewardInfo?) {}

    /**
     * Every show failure is reported as an INTERNAL_ERROR with RequestFailure.INTERNAL, carrying
     * the message or an empty string.
     */
    override fun onShowFail(ids: MBridgeIds?, errorMsg: String?) {
        Logger.debug("MintegralCachedInterstitialAd - onShowError() triggered - ${errorMsg.orEmpty()}.")
        interstitialAd.adDisplay.displayEventStream.sendEvent(DisplayResult(
            DisplayResult.Error(
                DisplayResult.ErrorType.INTERNAL_ERROR,
                errorMsg.orEmpty(),
                RequestFailure.INTERNAL
            )
        ))
    }

    override fun onEndcardShow(ids: MBridgeIds?) {}
}
