/*
 * Bridges the ad SDK's interstitial callbacks to the wrapper's fetch future and display streams. A
 * successful load sets the future to a result that wraps the cached ad, and a no-ad callback sets
 * it to a no-fill failure. After the ad is shown, display, click and dismissal events are
 * forwarded to the wrapper's ad display.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.my.target.ads.InterstitialAd
import com.my.target.common.models.IAdLoadingError

internal class MyTargetCachedInterstitialAdListener(
    private val interstitialAd: MyTargetCachedInterstitialAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>,
) : InterstitialAd.InterstitialAdListener {

    override fun onLoad(ad: InterstitialAd) {
        Logger.debug("MyTargetCachedInterstitialAd - onLoad() triggered")
        fetchResult.set(DisplayableFetchResult(interstitialAd))
    }

    override fun onNoAd(error: IAdLoadingError, ad: InterstitialAd) {
        Logger.debug("MyTargetCachedInterstitialAd - onError() triggered - ${error.message}.")
        // The SDK ad is destroyed before no fill is reported, and the SDK's error message becomes
        // the failure detail.
        ad.destroy()
        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(
                    RequestFailure.NO_FILL,
                    error.message
                )
            )
        )
    }

    override fun onClick(ad: InterstitialAd) {
        Logger.debug("MyTargetCachedInterstitialAd - onClick() triggered")
        interstitialAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onDismiss(ad: InterstitialAd) {
        Logger.debug("MyTargetCachedInterstitialAd - onClose() triggered")
        // The SDK ad is released on dismissal, and only then is the close listener set to true.
        ad.destroy()
        interstitialAd.adDisplay.closeListener.set(true)
    }

    /**
     * Video completion is ignored, and no event is sent.
     */
    override fun onVideoCompleted(ad: InterstitialAd) {}

    override fun onDisplay(ad: InterstitialAd) {
        Logger.debug("MyTargetCachedInterstitialAd - onImpression() triggered")
        interstitialAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }
}
