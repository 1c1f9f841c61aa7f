/*
 * Completes a pending fetch future from Google's rewarded-ad load callback, either with a
 * displayable cached ad or with a failure. On success the loaded RewardedAd is wrapped in a
 * RewardedCachedAd together with the activity provider, executors, interceptor and adapter given
 * at construction, so that object can show the ad later on its own. On failure Google's numeric
 * error code is turned into a RequestFailure category. Each callback sets fetchResult exactly
 * once.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.sdk.mediation.adapter.google.GoogleBaseNetworkAdapter
import com.google.android.gms.ads.AdRequest.ERROR_CODE_INTERNAL_ERROR
import com.google.android.gms.ads.AdRequest.ERROR_CODE_INVALID_REQUEST
import com.google.android.gms.ads.AdRequest.ERROR_CODE_NETWORK_ERROR
import com.google.android.gms.ads.AdRequest.ERROR_CODE_NO_FILL
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

class GoogleRewardedFetchListener(
    private val fetchResult: SettableFuture<DisplayableFetchResult>,
    private val activityProvider: ActivityProvider,
    private val uiExecutor: ExecutorService,
    private val activityInterceptor: ActivityInterceptor,
    private val adapter: GoogleBaseNetworkAdapter<*, *>,
    private val executor: ScheduledExecutorService,
    private val shortNameForTag: String
) : RewardedAdLoadCallback() {

    /**
     * The tag is prefixed with shortNameForTag, so a short name "X" gives "XRewardedFetchListener"
     * in every log line.
     */
    private val logTag = "${shortNameForTag}RewardedFetchListener"

    override fun onAdLoaded(ad: RewardedAd) {
        Logger.debug("$logTag - onAdLoaded() triggered")

        val result = DisplayableFetchResult(
            RewardedCachedAd(
                ad,
                activityProvider,
                uiExecutor,
                activityInterceptor,
                adapter,
                executor,
                shortNameForTag
            )
        )
        fetchResult.set(result)
    }

    override fun onAdFailedToLoad(loadError: LoadAdError) {
        Logger.debug("$logTag - onAdFailedToLoad() triggered - ${loadError.code} - ${loadError.message}.")

        // Only these four Google codes are mapped, and any other code falls to UNKNOWN; an invalid
        // request counts as a configuration error rather than an internal one.
        val failureType = when (loadError.code) {
            ERROR_CODE_INTERNAL_ERROR -> RequestFailure.INTERNAL
            ERROR_CODE_INVALID_REQUEST -> RequestFailure.CONFIGURATION_ERROR
            ERROR_CODE_NETWORK_ERROR -> RequestFailure.NETWORK_ERROR
            ERROR_CODE_NO_FILL -> RequestFailure.NO_FILL
            else -> RequestFailure.UNKNOWN
        }

        // The failure keeps Google's message text alongside the mapped category.
        val result = DisplayableFetchResult(FetchFailure(failureType, loadError.message))
        fetchResult.set(result)
    }
}
