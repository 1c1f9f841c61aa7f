/*
 * Completes a Bigo interstitial fetch. A load error sets the fetch future to the failure given by
 * toFetchFailure, and a loaded ad sets it to a BigoCachedInterstitialAd2 wrapping that ad. Each callback
 * only logs and sets the future; nothing else is kept.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.InterstitialAd

internal class BigoInterstitialLoadListener(
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : AdLoadListener<InterstitialAd> {
    override fun onError(error: AdError) {
        Logger.debug("BigoAdsInterstitialLoadListener - onError: ${error.code} ${error.message}")

        fetchResult.set(
            DisplayableFetchResult(
                error.toFetchFailure()
            )
        )
    }

    override fun onAdLoaded(ad: InterstitialAd) {
        Logger.debug("BigoAdsInterstitialLoadListener - onAdLoaded: $ad")

        fetchResult.set(
            DisplayableFetchResult(
                BigoCachedInterstitialAd2(ad)
            )
        )
    }
}
