/*
 * Adapts Google Mobile Ads interstitial load callbacks to an InterstitialFetchListener. A loaded
 * ad is wrapped by the listener's factory and set on its fetchResult. A load error is handed to
 * onFetchError.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

internal class InterstitialLoadCallback(val adListener: InterstitialFetchListener<InterstitialAd>) :
    InterstitialAdLoadCallback() {

    override fun onAdLoaded(ad: InterstitialAd) {
        Logger.debug("${adListener.tag} - onLoad() triggered")

        adListener.fetchResult.set(DisplayableFetchResult(adListener.interstitialCachedAdFactory.wrap(ad)))
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        adListener.onFetchError(loadAdError)
    }
}
