/*
 * Receives the result of a Google Mobile Ads rewarded load and completes the fetch future with it.
 * A failure becomes a FetchFailure with a mapped RequestFailure. A loaded ad is wrapped in a
 * GoogleRewardedCachedAd together with the activity, executor and adapter collaborators.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.sdk.mediation.adapter.google.GoogleBaseNetworkAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

internal class RewardedFetchListener(
    private val fetchResult: SettableFuture<DisplayableFetchResult>,
    private val activityProvider: ActivityProvider,
    private val uiExecutor: ExecutorService,
    private val activityInterceptor: ActivityResumeHandler,
    private val adapter: GoogleBaseNetworkAdapter<*, *>,
    private val executor: ScheduledExecutorService,
    private val shortNameForTag: String
) : RewardedAdLoadCallback() {

    /**
     * Concatenated without a separator, so a short name of "X" gives "XRewardedFetchListener".
     */
    private val tag = shortNameForTag + "RewardedFetchListener"

    override fun onAdFailedToLoad(loadError: LoadAdError) {
        Logger.debug("$tag - onAdFailedToLoad() triggered - ${loadError.code} - ${loadError.message}.")

        // Map the load error code to a request failure
        val errorType = when (loadError.code) {
            AdRequest.ERROR_CODE_INTERNAL_ERROR -> RequestFailure.INTERNAL
            AdRequest.ERROR_CODE_INVALID_REQUEST -> RequestFailure.CONFIGURATION_ERROR
            AdRequest.ERROR_CODE_NETWORK_ERROR -> RequestFailure.NETWORK_ERROR
            AdRequest.ERROR_CODE_NO_FILL -> RequestFailure.NO_FILL
            else -> RequestFailure.UNKNOWN
        }

        fetchResult.set(DisplayableFetchResult(FetchFailure(errorType, loadError.message)))
    }

    override fun onAdLoaded(ad: RewardedAd) {
        Logger.debug("$tag - onAdLoaded() triggered")
        // Each loaded ad gets a fresh AdDisplay with billable impression callbacks enabled, so
        // every cached ad has its own event streams.
        val displayResult = AdDisplay.newBuilder()
            .supportsBillableImpressionCallback(true)
            .build()

        val cachedAd = GoogleRewardedCachedAd(
            ad,
            activityProvider,
            uiExecutor,
            activityInterceptor,
            adapter,
            executor,
            shortNameForTag,
            displayResult
        )

        // Completing the future here hands the ready ad to whoever awaits the fetch.
        fetchResult.set(DisplayableFetchResult(cachedAd))
    }

}
