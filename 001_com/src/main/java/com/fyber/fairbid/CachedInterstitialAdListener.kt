/*
 * Bridges Vungle interstitial callbacks into the mediation layer for one cached ad. Load outcomes
 * complete the fetchResult future, with the cached ad itself on success or a FetchFailure on
 * error. Display callbacks feed cachedAd.adDisplay: start and play failure go to the display event
 * stream, impression and close set one-shot listeners, and clicks go to the click stream. Each
 * callback logs under both the listener and the cached-ad name.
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

internal class CachedInterstitialAdListener(
    val cachedAd: VungleCachedInterstitialAd,
    val fetchResult: SettableFuture<DisplayableFetchResult>
) : InterstitialAdListener {

    override fun onAdEnd(baseAd: BaseAd) {
        Logger.debug("VungleInterstitialAdListener - onAdEnd() called")
        Logger.debug("VungleCachedInterstitialAd - onClose() triggered")
        cachedAd.adDisplay.closeListener.set(true)
    }

    override fun onAdImpression(baseAd: BaseAd) {
        Logger.debug("VungleInterstitialAdListener - onAdImpression() called")
        Logger.debug("VungleCachedInterstitialAd - onImpression() triggered")
        cachedAd.adDisplay.billableImpressionListener.set(true)
    }

    override fun onAdClicked(baseAd: BaseAd) {
        Logger.debug("VungleInterstitialAdListener - onAdClicked() called")
        Logger.debug("VungleCachedInterstitialAd - onClick() triggered")
        // Clicks go through an event stream rather than a one-shot listener like close and
        // impression.
        cachedAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
        Logger.debug("VungleInterstitialAdListener - onAdFailedToLoad() called with error: ${adError.message}")
        Logger.debug(
            "VungleCachedInterstitialAd - onFetchError() " +
            "triggered - id: ${cachedAd.instanceId} - message: ${adError.localizedMessage}."
        )
        // The Vungle error is mapped to the mediation error type and its message kept as the
        // failure text.
        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(
                    VungleErrorMapper.map(adError),
                    adError.message,
                )
            )
        )
    }

    override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
        Logger.debug("VungleInterstitialAdListener - onAdFailedToPlay() called with error: ${adError.message}")
        Logger.debug(
            "VungleCachedInterstitialAd - onShowError() " +
            "triggered - id: ${cachedAd.instanceId} - message: ${adError.localizedMessage}."
        )
        // Every play failure is reported as INTERNAL_ERROR, with the Vungle message and mapped
        // error attached.
        cachedAd.adDisplay.displayEventStream.sendEvent(
            DisplayResult(
                DisplayResult.Error(
                    DisplayResult.ErrorType.INTERNAL_ERROR,
                    adError.errorMessage,
                    VungleErrorMapper.map(adError)
                )
            )
        )
    }

    override fun onAdLoaded(baseAd: BaseAd) {
        Logger.debug("VungleInterstitialAdListener - onAdLoaded() called")
        Logger.debug("VungleCachedInterstitialAd - onLoad() triggered")
        // The future resolves with the cached ad itself as the displayable result.
        fetchResult.set(
            DisplayableFetchResult(
                cachedAd,
            )
        )
    }

    override fun onAdStart(baseAd: BaseAd) {
        Logger.debug("VungleInterstitialAdListener - onAdStart() called")
        Logger.debug("VungleCachedInterstitialAd - onStart() triggered")
        // Ad start is what counts as a successful display.
        cachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    /**
     * Leaving the application is not reported.
     */
    override fun onAdLeftApplication(baseAd: BaseAd) {
    }
}
