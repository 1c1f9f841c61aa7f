/*
 * Settles the future of a banner load with either a failure or a cached ad built from the loaded
 * banner and its view.
 */
package com.fyber.fairbid.sdk.mediation.adapter.nextgen

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.google.android.libraries.ads.mobile.sdk.banner.AdView
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError

/**
 * Reports the result of a banner ad load to the fetch result future.
 */
class NextGenBannerLoadListener(
    private val fetchResultFuture: SettableFuture<DisplayableFetchResult>,
    private val adView: AdView
) : AdLoadCallback<BannerAd> {
    /**
     * Every load error maps to NO_FILL, whatever its code; the error details reach only the log.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) {
        Logger.debug("NextGenBannerLoadListener - Banner ad failed to load. Error: $adError")
        fetchResultFuture.set(DisplayableFetchResult(FetchFailure.NO_FILL))
    }

    /**
     * The AdView the loader created is paired with the returned BannerAd, so the cached ad later
     * shows and measures that same view.
     */
    override fun onAdLoaded(ad: BannerAd) {
        Logger.debug("NextGenBannerLoadListener - Banner ad returned a fill")

        fetchResultFuture.set(
            DisplayableFetchResult(NextGenCachedAd(adView, ad))
        )
    }
}
