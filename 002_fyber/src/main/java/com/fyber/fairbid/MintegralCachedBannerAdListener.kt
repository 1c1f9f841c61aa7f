/*
 * Bridges Mintegral banner callbacks into a cached banner ad. A load success completes the fetch
 * future with the ad itself. A load failure releases the view, empties its frame and completes the
 * future with a failure. Clicks are forwarded to the ad's click stream. Impression and close
 * callbacks only log, and the leave-app and full-screen callbacks do nothing.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.MBridgeIds

internal class MintegralCachedBannerAdListener(
    private val bannerAd: MintegralCachedBannerAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : BannerAdListener {
    override fun onLoadFailed(ad: MBridgeIds, message: String) {
        Logger.debug("MintegralCachedBannerAd - onFetchError() called with error - $message")
        // The banner frame is only cleared when a banner view was created
        bannerAd.bannerView?.let {
            it.release()
            bannerAd.bannerFrame.removeAllViews()
        }
        // Every load failure maps to RequestFailure.UNKNOWN, and the SDK message is kept as the
        // failure text.
        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(
                    RequestFailure.UNKNOWN,
                    message
                )
            )
        )
    }

    override fun onLoadSuccessed(ad: MBridgeIds) {
        Logger.debug("MintegralCachedBannerAd - onLoad() called")
        // The future carries the cached banner ad itself, so the consumer of the fetch result can
        // display it.
        fetchResult.set(DisplayableFetchResult(bannerAd))
    }

    override fun onLogImpression(ad: MBridgeIds) {
        // Impressions are only logged here and send nothing to adDisplay.
        Logger.debug("MintegralCachedBannerAd - onImpression() called")
    }

    override fun onClick(ad: MBridgeIds) {
        Logger.debug("MintegralCachedBannerAd - onClick() called")
        // Each click emits true, with no deduplication, so repeated clicks produce repeated
        // events.
        bannerAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onLeaveApp(ad: MBridgeIds) {}
    override fun showFullScreen(ad: MBridgeIds) {}
    override fun closeFullScreen(ad: MBridgeIds) {}
    override fun onCloseBanner(ad: MBridgeIds) {
        Logger.debug("MintegralCachedBannerAd - onClose() called")
    }
}
