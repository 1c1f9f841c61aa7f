/*
 * Turns Google Mobile Ads banner load callbacks into a completed fetch future. On success the
 * loaded AdView is wrapped as a CachedGoogleBannerAd whose display supports billable impression
 * callbacks. On failure the SDK error code is mapped to a RequestFailure. Either way the
 * SettableFuture passed in is completed with a DisplayableFetchResult.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

internal class AdMobBannerFetchListener(
    private val bannerAd: AdView,
    private val fetchFuture: SettableFuture<DisplayableFetchResult>,
    private val shortNameForTag: String
) : AdListener() {
    /**
     * Log tag built from the caller's short name, e.g. a short name of X gives
     * XBannerAdFetchListener.
     */
    private val tag = "${shortNameForTag}BannerAdFetchListener"

    override fun onAdLoaded() {
        Logger.debug("$tag - onAdLoaded()")

        val display = AdDisplay.newBuilder()
            .supportsBillableImpressionCallback(true) // this ad is also billable on impression
            .build()

        val cachedAd = CachedGoogleBannerAd(bannerAd, shortNameForTag, display)

        fetchFuture.set(DisplayableFetchResult(cachedAd))
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        Logger.debug("$tag - onAdFailedToLoad($loadAdError)")

        // Any code other than the four listed becomes UNKNOWN, and the SDK message is kept
        // alongside it in the FetchFailure.
        val failureType = when (loadAdError.code) {
            AdRequest.ERROR_CODE_INTERNAL_ERROR -> RequestFailure.INTERNAL
            AdRequest.ERROR_CODE_NETWORK_ERROR -> RequestFailure.NETWORK_ERROR

            AdRequest.ERROR_CODE_INVALID_REQUEST -> RequestFailure.CONFIGURATION_ERROR

            AdRequest.ERROR_CODE_NO_FILL -> RequestFailure.NO_FILL

            else -> RequestFailure.UNKNOWN
        }
        val fetchFailure = FetchFailure(failureType, loadAdError.message)

        fetchFuture.set(DisplayableFetchResult(fetchFailure))
    }
}
