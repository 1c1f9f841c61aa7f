/*
 * Routes Meta interstitial SDK callbacks for one cached ad. The load outcome goes to the fetch
 * future: success completes it with the cached ad itself, and an error completes it with a
 * FetchFailure mapped by the adapter. Display, click, billable impression and close go to the ad's
 * AdDisplay streams and listeners. Dismissal and error both destroy the underlying Meta
 * interstitial before they report.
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
import com.fyber.fairbid.sdk.mediation.adapter.meta.MetaAdapter

internal class MetaInterstitialListener(private val interstitialAd: MetaCachedInterstitialAd,
                                        private val fetchResult: SettableFuture<DisplayableFetchResult>) : InterstitialAdListener {

    override fun onInterstitialDisplayed(ad: Ad) {
        Logger.debug("MetaCachedInterstitialAd - onImpression() triggered")
        // Display success is sent when the interstitial appears, separately from the billable
        // impression that onLoggingImpression reports.
        interstitialAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onInterstitialDismissed(ad: Ad) {
        Logger.debug("MetaCachedInterstitialAd - onClose() triggered")

        // The Meta ad is destroyed before the close listener is completed, so it is already
        // released when close handling runs.
        interstitialAd.interstitialAd.destroy()
        interstitialAd.adDisplay.closeListener.set(true)
    }

    override fun onError(ad: Ad, error: AdError) {
        Logger.debug("MetaCachedInterstitialAd - onError() triggered - ${error.errorCode} - ${error.errorMessage}.")

        interstitialAd.interstitialAd.destroy()
        fetchResult.set(DisplayableFetchResult(FetchFailure(MetaAdapter.RequestFailureMapper.toRequestFailure(error), error.errorMessage)))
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
        // This billable signal comes from Meta's impression logging and is independent of the
        // display event.
        interstitialAd.adDisplay.billableImpressionListener.set(true)
    }
}
