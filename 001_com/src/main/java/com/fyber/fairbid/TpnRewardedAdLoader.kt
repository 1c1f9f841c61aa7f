/*
 * Starts a rewarded ad load through a Google-based network adapter and returns a future that a
 * GoogleRewardedFetchListener completes later. The adapter-derived values below are read once, at
 * construction. load() answers at once with a NO_FILL failure when a PMN ad is given to a
 * non-programmatic adapter. Otherwise it tracks the request, builds it from the bundle and any PMN
 * markup, posts loadAd to the UI thread executor, and returns the still-pending future.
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
import com.fyber.fairbid.mediation.abstr.protocol.TpnAdLoader
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.sdk.mediation.adapter.google.GoogleBaseNetworkAdapter

import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

class TpnRewardedAdLoader(
    private val context: Context,
    private val bundle: Bundle,
    private val activityProvider: ActivityProvider,
    private val uiThreadExecutorService: ExecutorService,
    private val executorService: ScheduledExecutorService,
    private val activityInterceptor: ActivityInterceptor,
    private val googleBaseNetworkAdapter: GoogleBaseNetworkAdapter<*, *>
) : TpnAdLoader {

    private val logTag = "${googleBaseNetworkAdapter.logPrefix}RewardedAdLoader"
    private val network = googleBaseNetworkAdapter.network
    private val adRequestBuilder = googleBaseNetworkAdapter.googleSdk
    private val requestStateTracker = googleBaseNetworkAdapter.testDeviceHelper
    /**
     * Decided by the adapter's runtime type; in load(), a PMN ad is accepted only by
     * ProgrammaticNetworkAdapter instances.
     */
    private val isProgrammatic = googleBaseNetworkAdapter is ProgrammaticNetworkAdapter

    override fun load(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("$logTag - load() called")

        val pmnAd = fetchOptions.pmnAd

        if (pmnAd != null && !isProgrammatic) {
            Logger.debug("$logTag - load() for pmn called but it's not supported by ${googleBaseNetworkAdapter.marketingName}.\nPMN = $pmnAd")
            val displayableFetchResult = DisplayableFetchResult(
                fetchFailure = FetchFailure(
                    RequestFailure.NO_FILL,
                    "$logTag - ${network.marketingName} does not support programmatic interstitials."
                )
            )
            // The future is already set, so the caller gets the failure without any request or UI
            // thread work.
            return SettableFuture.create<DisplayableFetchResult>().apply {
                set(displayableFetchResult)
            }
        }

        val fetchResultFuture = SettableFuture.create<DisplayableFetchResult>()
        val networkInstanceId = fetchOptions.networkInstanceId
        // Pairs the hybrid-setup flag with the ad request id, e.g. (true, id) for a hybrid
        // request; the tracker receives it with the bundle and the PMN-load flag.
        val requestTag = fetchOptions.isHybridSetup to fetchOptions.adRequestId

        val pmnLoad = fetchOptions.isPmnLoad

        requestStateTracker.putRequestInfo(bundle, requestTag, pmnLoad)

        // Markup is null when no PMN ad is given, so the request is built from the bundle alone.
        val onlineRequest = adRequestBuilder.buildRequest(bundle, pmnAd?.markup)

        val rewardedFetchListener =
            GoogleRewardedFetchListener(
                fetchResultFuture,
                activityProvider,
                uiThreadExecutorService,
                activityInterceptor,
                googleBaseNetworkAdapter,
                executorService,
                googleBaseNetworkAdapter.logPrefix
            )

        // loadAd runs later on the UI thread, so load() returns before the ad is requested; the
        // caller sees a result only when the listener sets fetchResultFuture.
        uiThreadExecutorService.execute {
            adRequestBuilder.loadRewarded(
                context,
                networkInstanceId,
                onlineRequest,
                rewardedFetchListener
            )
        }
        return fetchResultFuture
    }
}
