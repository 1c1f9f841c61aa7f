/*
 * Receives the result of one interstitial load and completes the caller's future with either a
 * failure or a displayable ad. The activity provider and executor are held only so they can be
 * passed to the cached ad built on success.
 */
package com.fyber.fairbid.sdk.mediation.adapter.nextgen

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd
import java.util.concurrent.ScheduledExecutorService

class NextGenInterstitialLoadListener(
    private val fetchResultFuture: SettableFuture<DisplayableFetchResult>,
    private val activityProvider: ActivityProvider,
    private val executorService: ScheduledExecutorService
) : AdLoadCallback<InterstitialAd> {
    /**
     * Every load error is reported as NO_FILL, and the error's details appear only in the debug
     * log.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) {
        Logger.debug("NextGenInterstitialLoadListener - Interstitial ad failed to load. Error: $adError")
        fetchResultFuture.set(DisplayableFetchResult(FetchFailure.NO_FILL))
    }

    /**
     * The cached ad reuses this listener's provider and executor, so it runs on whatever executor
     * the loader supplied.
     */
    override fun onAdLoaded(ad: InterstitialAd) {
        Logger.debug("NextGenInterstitialLoadListener - Interstitial ad loaded.")
        val cachedAd =
            NextGenInterstitialCachedAd(ad, activityProvider, executorService)
        fetchResultFuture.set(DisplayableFetchResult(cachedAd))
    }
}
