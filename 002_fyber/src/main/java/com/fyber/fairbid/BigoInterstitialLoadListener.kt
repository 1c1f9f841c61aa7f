/*
 * Bridges Bigo interstitial load callbacks into the fetch future: errors become a fetch failure
 * via toFetchFailure, and a loaded ad is wrapped together with a new AdDisplay.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.InterstitialAd

class BigoInterstitialLoadListener(
    val fetchResult: SettableFuture<DisplayableFetchResult>
) : AdLoadListener<InterstitialAd> {

    val tag = "BigoAdsInterstitialLoadListener"

    override fun onError(error: AdError) {
        Logger.debug("$tag - onError: ${error.code} ${error.message}")
        fetchResult.set(DisplayableFetchResult(error.toFetchFailure()))
    }

    override fun onAdLoaded(ad: InterstitialAd) {
        Logger.debug("$tag - onAdLoaded: $ad")
        // Each loaded ad gets its own AdDisplay, with billable impression callbacks enabled.
        val adDisplay = AdDisplay.newBuilder().supportsBillableImpressionCallback(true).build()
        fetchResult.set(DisplayableFetchResult(BigoAdsCachedInterstitialAd(ad, adDisplay)))
    }
}
