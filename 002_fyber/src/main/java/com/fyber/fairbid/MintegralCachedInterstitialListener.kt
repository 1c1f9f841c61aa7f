/*
 * Bridges Mintegral interstitial callbacks to the cached interstitial's fetch future and display
 * streams. Only resource load success or failure completes the fetch future passed in at
 * construction, so the fetch result arrives once assets are loaded, not on campaign load. During
 * display, impressions, clicks and show failures are sent as display events, and a close completes
 * the close listener. Video-complete, end-card, campaign-load and reward-close callbacks do
 * nothing.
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

internal class MintegralCachedInterstitialListener(
    private val interstitialAd: MintegralCachedInterstitialAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>,
) : NewInterstitialListener {

    override fun onAdShow(ids: MBridgeIds?) {
        interstitialAd.run {
            Logger.debug("MintegralCachedInterstitialAd - onImpression() triggered")
            adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
        }
    }

    override fun onAdClose(ids: MBridgeIds?, info: RewardInfo?) {
        interstitialAd.run {
            Logger.debug("MintegralCachedInterstitialAd - onClose() triggered")
            adDisplay.closeListener.set(true)
        }
    }

    /**
     * A null SDK message becomes an empty string, and every show failure is reported as an
     * internal error with an internal request failure.
     */
    override fun onShowFail(ids: MBridgeIds?, s: String?) {
        interstitialAd.run {
            val message = s ?: ""
            Logger.debug("MintegralCachedInterstitialAd - onShowError() triggered - $message.")
            adDisplay.displayEventStream.sendEvent(
                DisplayResult(
                    DisplayResult.Error(
                        DisplayResult.ErrorType.INTERNAL_ERROR,
                        message,
                        RequestFailure.INTERNAL
                    )
                )
            )
        }
    }

    override fun onVideoComplete(ids: MBridgeIds?) {
        // Unused callback
    }

    override fun onEndcardShow(ids: MBridgeIds?) {
        // Unused callback
    }

    override fun onLoadCampaignSuccess(ids: MBridgeIds?) {
        // Unused callback
    }

    /**
     * Completes the fetch with the cached ad itself as the displayable result.
     */
    override fun onResourceLoadSuccess(ids: MBridgeIds?) {
        interstitialAd.run {
            Logger.debug("MintegralCachedInterstitialAd - onLoad() triggered")
            fetchResult.set(DisplayableFetchResult(this))
        }
    }

    /**
     * The error mapper gets an empty string in place of a null message and decides the failure
     * type. The FetchFailure keeps the raw message, which may be null.
     */
    override fun onResourceLoadFail(ids: MBridgeIds?, s: String?) {
        val message = s ?: ""
        interstitialAd.run {
            Logger.debug("MintegralCachedInterstitialAd - onFetchError() triggered - $message.")
            val errorMessage = s ?: ""
            val failure = FetchFailure(MintegralErrorMapper.mapError(errorMessage), s)
            fetchResult.set(DisplayableFetchResult(failure))
        }
    }

    override fun onAdClicked(ids: MBridgeIds?) {
        interstitialAd.run {
            Logger.debug("MintegralCachedInterstitialAd - onClick() triggered")
            adDisplay.clickEventStream.sendEvent(true)
        }
    }

    override fun onAdCloseWithNIReward(ids: MBridgeIds?, info: RewardInfo?) {
        // Unused listener
    }

}
