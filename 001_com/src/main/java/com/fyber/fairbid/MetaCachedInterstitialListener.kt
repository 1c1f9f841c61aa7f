/*
 * Adapts Meta's interstitial listener to a FairBid cached interstitial. Load outcomes complete the
 * fetch future, either with the cached ad or with a FacebookErrorMapper failure. Display, click,
 * billable impression and close are forwarded to the ad's adDisplay streams and listeners. Both
 * dismissal and errors destroy the underlying Meta ad.
 */
package com.fyber.fairbid

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAdListener
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

class MetaCachedInterstitialListener(
    private val interstitialAd: MetaCachedInterstitialAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : InterstitialAdListener {
    override fun onInterstitialDisplayed(ad: Ad) {
        Logger.debug("MetaCachedInterstitialAd - onImpression() triggered")
        // This marks a successful display; the billable impression arrives separately through
        // onLoggingImpression.
        interstitialAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onInterstitialDismissed(ad: Ad) {
        Logger.debug("MetaCachedInterstitialAd - onClose() triggered")
        // The Meta ad is destroyed before closeListener is set, so anything woken by the close
        // sees an ad that has already been released.
        interstitialAd.interstitialAd.destroy()
        interstitialAd.adDisplay.closeListener.set(true)
    }

    override fun onError(ad: Ad, error: AdError) {
        Logger.debug("MetaCachedInterstitialAd - onError() triggered - " + error.errorCode + " - " + error.errorMessage + '.')
        interstitialAd.interstitialAd.destroy()
        // Any Meta error, including one that arrives after loading, is reported through
        // fetchResult as a FetchFailure.
        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(
                    FacebookErrorMapper.toRequestFailure(error),
                    error.errorMessage
                )
            )
        )
    }

    override fun onAdLoaded(ad: Ad) {
        Logger.debug("MetaCachedInterstitialAd - onLoad() triggered")
        fetchResult.set(DisplayableFetchResult(interstitialAd))
    }

    override fun onAdClicked(ad: Ad) {
        Logger.debug("MetaCachedInterstitialAd - onClick() triggered")
        interstitialAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onLoggingImpression(ad: Ad) {
        Logger.debug("MetaCachedInterstitialAd - onImpression() triggered")
        interstitialAd.adDisplay.billableImpressionListener.set(true)
    }
}
