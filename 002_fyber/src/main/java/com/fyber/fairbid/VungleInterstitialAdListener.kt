/*
 * Receives Vungle interstitial callbacks and turns them into signals for the cached ad. Load
 * success or failure completes the fetchResult future given at construction. Click, close, start,
 * play failure and impression are reported through the cached ad's adDisplay. The load callbacks
 * touch only fetchResult, and the display callbacks touch only adDisplay. Each callback logs
 * twice, once under the listener's name and once under the cached ad's.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.vungle.ads.BaseAd
import com.vungle.ads.InterstitialAdListener
import com.vungle.ads.VungleError

internal class VungleInterstitialAdListener(
    private val cachedInterstitialAd: VungleCachedInterstitialAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : InterstitialAdListener {

    override fun onAdClicked(baseAd: BaseAd) {
        Logger.debug("VungleInterstitialAdListener - onAdClicked() called")
        Logger.debug("VungleCachedInterstitialAd - onClick() triggered")
        // Clicks go through an event stream so that repeated clicks are each emitted. Close and
        // impression are instead set on their listeners.
        cachedInterstitialAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdEnd(baseAd: BaseAd) {
        Logger.debug("VungleInterstitialAdListener - onAdEnd() called")
        Logger.debug("VungleCachedInterstitialAd - onClose() triggered")
        cachedInterstitialAd.adDisplay.closeListener.set(true)
    }

    override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
        Logger.debug("VungleInterstitialAdListener - onAdFailedToLoad() called with error: ${adError.message}")
        Logger.debug("VungleCachedInterstitialAd - onFetchError() triggered - id: ${cachedInterstitialAd.id} - message: ${adError.localizedMessage}.")
        // The fetch fails with the SDK error mapped to the framework's failure type, and the SDK
        // message is kept as the description.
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
        Logger.debug("VungleInterstitialAdListener - onAdFailedToPlay() called with error: ${adError.message}")
        Logger.debug("VungleCachedInterstitialAd - onShowError() triggered - id: ${cachedInterstitialAd.id} - message: ${adError.localizedMessage}.")
        // Every play failure is reported as INTERNAL_ERROR, carrying the SDK error message and the
        // mapped failure, on the same stream onAdStart uses for success.
        val result = DisplayResult(
            DisplayResult.Error(
                DisplayResult.ErrorType.INTERNAL_ERROR,
                adError.errorMessage,
                VungleErrorMapper.map(adError)
            )
        )
        cachedInterstitialAd.adDisplay.displayEventStream.sendEvent(result)
    }

    override fun onAdImpression(baseAd: BaseAd) {
        Logger.debug("VungleInterstitialAdListener - onAdImpression() called")
        Logger.debug("VungleCachedInterstitialAd - onImpression() triggered")
        cachedInterstitialAd.adDisplay.billableImpressionListener.set(true)
    }

    override fun onAdLeftApplication(baseAd: BaseAd) {
        // not used
    }

    override fun onAdLoaded(baseAd: BaseAd) {
        Logger.debug("VungleInterstitialAdListener - onAdLoaded() called")
        Logger.debug("VungleCachedInterstitialAd - onLoad() triggered")
        // The cached ad itself becomes the successful fetch result, so whoever waits on the future
        // receives the object to display.
        fetchResult.set(DisplayableFetchResult(cachedInterstitialAd))
    }

    override fun onAdStart(baseAd: BaseAd) {
        Logger.debug("VungleInterstitialAdListener - onAdStart() called")
        Logger.debug("VungleCachedInterstitialAd - onStart() triggered")
        // Start is what signals a successful display; impressions are reported separately through
        // onAdImpression.
        cachedInterstitialAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }
}
