/*
 * Translates InMobi interstitial SDK callbacks into the mediation layer's fetch and display
 * signals. Load outcomes resolve the fetch future passed in at construction. Display, click, close
 * and billable-impression events go to the AdDisplay owned by the cached ad. Callers get the
 * cached ad only once the fetch future is set, so the load callbacks come before any show-related
 * ones.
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

internal class InMobiInterstitialListener(private val interstitialAd: InMobiCachedAd,
                                 private val fetchResult: SettableFuture<DisplayableFetchResult>) : InterstitialAdEventListener() {

    override fun onAdDisplayed(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
        LogHelper.log(StringBuilder(), interstitialAd.logTag, " - onImpression() triggered")
        // Display success is reported when InMobi says the ad was displayed. The billable
        // impression is signalled separately in onAdImpression.
        interstitialAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {
        Logger.debug(interstitialAd.logTag + " - onShowError() triggered.")
        // InMobi passes no failure detail here, so every show failure maps to a generic internal
        // error.
        val result = DisplayResult(
                DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR,
                        "Ad Failed to Show",
                        RequestFailure.INTERNAL))
        interstitialAd.adDisplay.displayEventStream.sendEvent(result)
    }

    override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {
        LogHelper.log(StringBuilder(), interstitialAd.logTag, " - onClose() triggered")
        interstitialAd.adDisplay.closeListener.set(true)
    }

    override fun onAdClicked(inMobiInterstitial: InMobiInterstitial, map: Map<Any, Any>) {
        LogHelper.log(StringBuilder(), interstitialAd.logTag, " - onClick() triggered")
        interstitialAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdLoadSucceeded(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
        LogHelper.log(StringBuilder(), interstitialAd.logTag, " - onLoad() triggered")
        // The future resolves to the cached ad itself, so the caller can later call show on it.
        fetchResult.set(DisplayableFetchResult(interstitialAd))
    }

    override fun onAdImpression(inMobiInterstitial: InMobiInterstitial) {
        interstitialAd.adDisplay.billableImpressionListener.set(true)
    }

    override fun onAdLoadFailed(inMobiInterstitial: InMobiInterstitial, inMobiAdRequestStatus: InMobiAdRequestStatus) {
        Logger.debug("${interstitialAd.logTag} - onFetchError() triggered - ${inMobiAdRequestStatus.statusCode} - ${inMobiAdRequestStatus.message}.")
        // FailureMapper turns the InMobi status into a fetch failure, so the same future resolves
        // to either an ad or an error.
        fetchResult.set(DisplayableFetchResult(FailureMapper.toFetchFailure(inMobiAdRequestStatus)))
    }
}
