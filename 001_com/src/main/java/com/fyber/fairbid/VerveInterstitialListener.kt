/*
 * Reports a HyBid interstitial's callbacks to its HyBidCachedInterstitialAd: a load completes the
 * load future with the cached ad or with the mapped failure; the impression, click and dismissal
 * go to its display.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import net.pubnative.lite.sdk.interstitial.HyBidInterstitialAd

class VerveInterstitialListener(
    private val cachedAd: HyBidCachedInterstitialAd,
    private val listenerHelper: HyBidListenerHelper
) : HyBidInterstitialAd.Listener {

    var interstitialAd: HyBidInterstitialAd? = null

    override fun onInterstitialLoaded() {
        Logger.debug("HyBidCachedInterstitialAd - onLoad() triggered")
        cachedAd.loadFuture.set(DisplayableFetchResult(cachedAd))
    }

    override fun onInterstitialLoadFailed(error: Throwable?) {
        Logger.debug("HyBidCachedInterstitialAd - onLoadError() triggered - $error")
        cachedAd.loadFuture.set(DisplayableFetchResult(listenerHelper.toFetchFailure(error)))
    }

    override fun onInterstitialImpression() {
        Logger.debug("HyBidCachedInterstitialAd - onImpression() triggered")
        cachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onInterstitialDismissed() {
        Logger.debug("HyBidCachedInterstitialAd - onClose() triggered")
        cachedAd.adDisplay.closeListener.set(true)
    }

    override fun onInterstitialClick() {
        Logger.debug("HyBidCachedInterstitialAd - onClick() triggered")
        cachedAd.adDisplay.clickEventStream.sendEvent(true)
    }
}
