/*
 * Loads a Google rewarded ad through the adapter's SDK wrapper and returns a future that
 * RewardedFetchListener completes. fetch first refuses a PMN ad when the adapter is not a
 * ProgrammaticNetworkAdapter, returning an already failed NO_FILL future. Otherwise it puts the
 * hybrid flag, ad request id and PMN-load flag into requestData, builds the request, with PMN
 * markup if any, and runs the load on executor. Each call creates its own future, so separate
 * fetches do not share results.
 */
package com.fyber.fairbid

import android.content.Context
import android.os.Bundle
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.sdk.mediation.adapter.google.GoogleBaseNetworkAdapter
import com.google.android.gms.ads.AdRequest
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

class GoogleRewardedLoader<Request>(
    val context: Context,
    val requestData: Bundle,
    val activityProvider: ActivityProvider,
    val executor: ExecutorService,
    val scheduledExecutor: ScheduledExecutorService,
    val activityInterceptor: ActivityResumeInterceptor,
    val googleAdapter: GoogleBaseNetworkAdapter<Request, *>
) : AdFetcher where Request : AdRequest {
    val tag = googleAdapter.networkTag + "RewardedAdLoader"
    val network = googleAdapter.network
    val requestFactory = googleAdapter.sdkWrapper
    val extrasHelper = googleAdapter.googleHelper
    /**
     * Evaluated once at construction; decides whether fetch may accept a pmnAd.
     */
    val isProgrammatic = googleAdapter is ProgrammaticNetworkAdapter

    private fun requestAd(
        fetchOptions: FetchOptions,
        request: Request,
        listener: RewardedFetchListener
    ) {
        requestFactory.loadRewardedAd(
            context,
            fetchOptions.networkInstanceId,
            request,
            listener
        )
    }

    override fun fetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("$tag - load() called")

        if (fetchOptions.pmnAd != null && !isProgrammatic) {
            val pmnAd = fetchOptions.pmnAd
            Logger.debug(
                "$tag - load() for pmn called but it's not supported by ${googleAdapter.marketingName}" +
                    ".\nPMN = $pmnAd"
            )

            return SettableFuture.create<DisplayableFetchResult>().apply {
                set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.NO_FILL,
                            "$tag - ${network.marketingName} " +
                                "does not support programmatic interstitials."
                        )
                    )
                )
            }
        }

        val fetchResult = SettableFuture.create<DisplayableFetchResult>()

        // putRequestInfo is an extension in extrasHelper's scope, called on requestData, so the
        // with block is needed to reach it.
        with(extrasHelper) {
            requestData.putRequestInfo(
                fetchOptions.isHybridSetup to fetchOptions.adRequestId,
                fetchOptions.isPmnLoad
            )
        }

        // Markup is passed only for PMN ads; a plain load passes null.
        val request = requestFactory.createRequest(
            requestData,
            fetchOptions.pmnAd?.markup
        )

        val requestListener = RewardedFetchListener(
            fetchResult,
            activityProvider,
            executor,
            activityInterceptor,
            googleAdapter,
            scheduledExecutor,
            googleAdapter.networkTag
        )

        // The load runs on executor, so fetch returns the pending future before the SDK answers.
        executor.execute {
            requestAd(fetchOptions, request, requestListener)
        }

        return fetchResult
    }
}
