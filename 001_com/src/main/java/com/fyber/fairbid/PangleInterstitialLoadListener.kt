/*
 * Forwards Pangle interstitial load callbacks to the adapter. Errors become a fetch failure
 * through PangleErrorFactory. A loaded ad is stored on the adapter before its fetch future is
 * completed with the adapter itself.
 */
package com.fyber.fairbid

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal class PangleInterstitialLoadListener(
    private val adapter: PangleInterstitialAdapter
) : PAGInterstitialAdLoadListener {

    override fun onError(code: Int, message: String) {
        adapter.onLoadError(PangleErrorFactory.createFetchFailure(code, message))
    }

    override fun onAdLoaded(interstitialAd: PAGInterstitialAd) {
        adapter.adapterData = interstitialAd
        adapter.futureResult.set(DisplayableFetchResult(adapter))
    }
}
