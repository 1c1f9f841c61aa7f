/*
 * Forwards Pangle interstitial load callbacks to the adapter. A loaded ad is stored on the adapter
 * and completes the adapter's fetch future with the adapter itself.
 */
package com.fyber.fairbid

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal class PangleInterstitialLoadListener(private val pangleInterstitialAdapter: PangleInterstitialAdapter) :
    PAGInterstitialAdLoadListener {
    override fun onError(code: Int, message: String) {
        // The message is dropped; only the code is mapped into the load error.
        pangleInterstitialAdapter.onLoadError(PangleErrorMapper.toLoadError(code))
    }

    override fun onAdLoaded(interstitialAd: PAGInterstitialAd) {
        pangleInterstitialAdapter.interstitialAd = interstitialAd
        pangleInterstitialAdapter.fetchFuture.set(DisplayableFetchResult(pangleInterstitialAdapter))
    }
}
