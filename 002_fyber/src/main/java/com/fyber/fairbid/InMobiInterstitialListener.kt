/*
 * Translates InMobi interstitial callbacks into the mediation layer's results. The two load
 * callbacks complete the fetch future with either the cached ad or a mapped failure. Display,
 * impression, close and click callbacks are forwarded to the streams and listeners of
 * interstitialAd.adDisplay. Only the load callbacks touch fetchResult, so anything reported after
 * loading reaches callers through adDisplay alone.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener

internal class InMobiInterstitialListener(
    val interstitialAd: InMobiCachedInterstitialAd,
    val fetchResult: SettableFuture<DisplayableFetchResult>
) : InterstitialAdEventListener() {

    override fun onAdLoadSucceeded(
        inMobiInterstitial: InMobiInterstitial,
        adMetaInfo: AdMetaInfo
    ) {
        Logger.debug("${interstitialAd.logTag} - onLoad() triggered")
        // Completes the fetch with the cached ad itself, so the caller receives the object it can
        // later show.
        fetchResult.set(DisplayableFetchResult(interstitialAd))
    }

    override fun onAdLoadFailed(
        inMobiInterstitial: InMobiInterstitial,
        inMobiAdRequestStatus: InMobiAdRequestStatus
    ) {
        Logger.debug("${interstitialAd.logTag} - onFetchError() triggered - " +
                "${inMobiAdRequestStatus.statusCode} - ${inMobiAdRequestStatus.message}.")
        // InMobiErrorMapper translates the InMobi status, so callers see the mediation layer's
        // failure type rather than InMobi's status code.
        val error = InMobiErrorMapper.toFetchFailure(inMobiAdRequestStatus)
        fetchResult.set(DisplayableFetchResult(error))
    }

    override fun onAdDisplayed(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
        Logger.debug("${interstitialAd.logTag} - onImpression() triggered")
        // Signals only that display started; the billable impression is reported separately in
        // onAdImpression.
        interstitialAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {
        Logger.debug("${interstitialAd.logTag} - onShowError() triggered.")

        // InMobi passes no reason to this callback, so every display failure is reported as an
        // internal error with a fixed message.
        val failure = DisplayResult.Error(
            DisplayResult.ErrorType.INTERNAL_ERROR,
            "Ad Failed to Show",
            RequestFailure.INTERNAL
        )
        interstitialAd.adDisplay.displayEventStream.sendEvent(DisplayResult(failure))
    }

    override fun onAdImpression(inMobiInterstitial: InMobiInterstitial) {
        interstitialAd.adDisplay.billableImpressionListener.set(true)
    }

    override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {
        Logger.debug("${interstitialAd.logTag} - onClose() triggered")
        // Closing is reported through closeListener rather than the display event stream.
        interstitialAd.adDisplay.closeListener.set(true)
    }

    override fun onAdClicked(
        inMobiInterstitial: InMobiInterstitial,
        map: Map<Any, Any>
    ) {
        Logger.debug("${interstitialAd.logTag} - onClick() triggered")
        interstitialAd.adDisplay.clickEventStream.sendEvent(true)
    }
}
