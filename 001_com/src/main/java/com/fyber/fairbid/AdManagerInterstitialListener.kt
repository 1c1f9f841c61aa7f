/*
 * Adapts load callbacks for Google Mobile Ads interstitials to a shared fetch listener. Failures
 * go to onLoadError, and a loaded ad is wrapped by the listener's cached-ad factory and completes
 * its fetch-result future.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class AdManagerInterstitialListener(
    private val baseListener: AdMobFetchListener
) : InterstitialAdLoadCallback() {

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        baseListener.onFetchError(loadAdError)
    }

    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        Logger.debug("${baseListener.logTag} - onLoad() triggered")
        baseListener.fetchResultFuture.set(
            DisplayableFetchResult(
                baseListener.interstitialCachedAdFactory.create(
                    interstitialAd
                )
            )
        )
    }
}
