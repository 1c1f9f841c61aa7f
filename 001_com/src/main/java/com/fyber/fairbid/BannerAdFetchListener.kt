/*
 * Turns a Google Mobile Ads banner load outcome into a completed fetch future: a load yields a
 * CachedGoogleBannerAd wrapping the same AdView, and a failure yields a FetchFailure with a mapped
 * reason and the SDK's message.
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

class BannerAdFetchListener(
    private val bannerAd: AdView,
    private val fetchFuture: SettableFuture<DisplayableFetchResult>,
    private val shortNameForTag: String
) : AdListener() {
    /**
     * Log prefix; for example shortNameForTag "Foo" gives "FooBannerAdFetchListener".
     */
    private val tag = "${shortNameForTag}BannerAdFetchListener"

    override fun onAdLoaded() {
        Logger.debug("$tag - onAdLoaded()")

        // The future gets the very AdView that was loaded, so the cached ad later shows this exact
        // view.
        fetchFuture.set(
            DisplayableFetchResult(
                CachedGoogleBannerAd(
                    bannerAd,
                    shortNameForTag,
                    AdDisplay.newBuilder().supportsBillableImpressionCallback(true).build()
                )
            )
        )
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        Logger.debug("$tag - onAdFailedToLoad($loadAdError)")

        // Only the four listed SDK codes map to specific reasons; any other code becomes
        // RequestFailure.UNKNOWN.
        val failureReason = when (loadAdError.code) {
            AdRequest.ERROR_CODE_INTERNAL_ERROR -> RequestFailure.INTERNAL
            AdRequest.ERROR_CODE_INVALID_REQUEST -> RequestFailure.CONFIGURATION_ERROR
            AdRequest.ERROR_CODE_NETWORK_ERROR -> RequestFailure.NETWORK_ERROR
            AdRequest.ERROR_CODE_NO_FILL -> RequestFailure.NO_FILL
            else -> RequestFailure.UNKNOWN
        }

        fetchFuture.set(DisplayableFetchResult(FetchFailure(failureReason, loadAdError.message)))
    }
}
