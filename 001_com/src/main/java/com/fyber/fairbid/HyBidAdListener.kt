/*
 * Reports a HyBid banner's callbacks to its HyBidAdLoader: a load completes the loader's fetch
 * future with the loader itself or with the mapped failure, and a click goes to its display.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import net.pubnative.lite.sdk.views.HyBidAdView

class HyBidAdListener(
    private val adLoader: HyBidAdLoader,
    private val listenerHelper: HyBidListenerHelper
) : HyBidAdView.Listener {

    var adView: HyBidAdView? = null

    override fun onAdLoaded() {
        Logger.debug("HyBidAdLoader - onAdLoaded() triggered")
        adLoader.fetchResultFuture.set(DisplayableFetchResult(adLoader))
    }

    override fun onAdLoadFailed(error: Throwable?) {
        Logger.debug("HyBidAdLoader - onAdLoadFailed() triggered - $error")
        adLoader.fetchResultFuture.set(DisplayableFetchResult(listenerHelper.toFetchFailure(error)))
    }

    override fun onAdImpression() {
        Logger.debug("HyBidAdLoader - onAdImpression() triggered")
    }

    override fun onAdClick() {
        Logger.debug("HyBidAdLoader - onAdClick() triggered")
        adLoader.adDisplay.clickEventStream.sendEvent(true)
    }
}
