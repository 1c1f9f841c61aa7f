/*
 * Completes the Pangle banner adapter's load future once the SDK reports success or an error.
 */
package com.fyber.fairbid

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

/**
 * Callback for Pangle banner ad load results.
 */
internal class PangleBannerAdLoadListener(private val pangleBannerAdapter: PangleBannerAdapter) : PAGBannerAdLoadListener {

    override fun onError(code: Int, message: String) {
        pangleBannerAdapter.loadFuture.set(DisplayableFetchResult(PangleErrorFactory.createFetchFailure(code, message)))
    }

    override fun onAdLoaded(bannerAd: PAGBannerAd) {
        // The banner is stored before the future is completed, so code waiting on the future finds
        // bannerAd already set.
        pangleBannerAdapter.bannerAd = bannerAd
        pangleBannerAdapter.loadFuture.set(DisplayableFetchResult(pangleBannerAdapter))
    }
}
