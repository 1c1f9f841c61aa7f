/*
 * Turns the outcome of a Pangle banner load into the adapter's fetch result: an error code becomes
 * a mapped fetch failure, and a loaded banner succeeds with the adapter itself.
 */
package com.fyber.fairbid

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

class PangleBannerLoadListener(val pangleBannerAdapter: PangleBannerAdapter) :
    PAGBannerAdLoadListener {

    override fun onError(code: Int, message: String) {
        pangleBannerAdapter.fetchResult.set(DisplayableFetchResult(PangleErrorMapper.toFetchFailure(code)))
    }

    override fun onAdLoaded(bannerAd: PAGBannerAd) {
        // Stored before the result is set, so whoever reads the successful result finds the banner
        // in place.
        pangleBannerAdapter.bannerAd = bannerAd

        pangleBannerAdapter.fetchResult.set(DisplayableFetchResult(pangleBannerAdapter))
    }
}
