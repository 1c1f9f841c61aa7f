/*
 * Loads Google interstitial ads through a GoogleBaseNetworkAdapter and returns the outcome as a
 * future. load() rejects a PMN request when the adapter is not programmatic. Otherwise it writes
 * request info into the base bundle, builds a request, and posts the network load to the UI-thread
 * executor. Subclasses supply the ad wrapper factory and the network-specific load callback, which
 * receives the fetch future inside an AdFetchHolder and completes it.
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
import com.google.android.gms.ads.interstitial.InterstitialAd

import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

abstract class GoogleInterstitialAdLoader<Request : AdRequest,
        LoadCallback,
        Ad : InterstitialAd>(
    private val context: Context,
    private val baseBundle: Bundle,
    val activityProvider: ActivityProvider,
    val uiThreadExecutorService: ExecutorService,
    val executorService: ScheduledExecutorService,
    val activityInterceptor: ActivityResumeHandler,
    val googleBaseNetworkAdapter: GoogleBaseNetworkAdapter<Request, LoadCallback>
) : AdFetcher {
    private val loggerTag = "${googleBaseNetworkAdapter.networkTag}InterstitialAdLoader"
    private val network = googleBaseNetworkAdapter.network
    private val requestFactory = googleBaseNetworkAdapter.sdkWrapper
    private val extrasHelper = googleBaseNetworkAdapter.googleHelper
    /**
     * Only adapters that also implement ProgrammaticNetworkAdapter may serve loads that carry a
     * pmnAd.
     */
    private val isProgrammatic = googleBaseNetworkAdapter is ProgrammaticNetworkAdapter<*>

    /**
     * Requests an interstitial ad from the network and returns a future that is completed
     * with the fetch result
     */
    override fun load(options: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("$loggerTag - load() called")

        // A PMN load on a non-programmatic adapter returns an already-completed NO_FILL future and
        // never touches the network.
        if (options.pmnAd != null && !isProgrammatic) {
            Logger.debug(
                "$loggerTag - load() for pmn called but it's not supported by ${googleBaseNetworkAdapter.marketingName}.\n" +
                        "PMN = ${options.pmnAd}"
            )
            return SettableFuture.create<DisplayableFetchResult>().apply {
                set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.NO_FILL,
                            "$loggerTag - ${network.marketingName}" +
                                    " does not support programmatic interstitials."
                        )
                    )
                )
            }
        }

        val fetchResult = SettableFuture.create<DisplayableFetchResult>()

        // The loader passes its own baseBundle, not a copy, so each load writes into the bundle
        // that later loads of this loader also use.
        extrasHelper.putRequestInfo(
            baseBundle,
            options.isHybridSetup to options.adRequestId,
            options.isPmnLoad
        )
        // For PMN loads the ad markup goes into the request; otherwise null is passed.
        val request = requestFactory.createRequest(baseBundle, options.pmnAd?.markup)
        // The holder gives the subclass callback both the future to complete and a fresh wrapper
        // factory for the loaded ad.
        val callback = createLoadCallback(
            AdFetchHolder(
                fetchResult = fetchResult,
                cacheWrapper = createAdCache(),
                networkTag = googleBaseNetworkAdapter.networkTag
            )
        )

        // The load runs on the UI-thread executor, so load() returns the pending future without
        // waiting for the network.
        uiThreadExecutorService.execute {
            requestFactory.loadAd(context, options.networkInstanceId, request, callback)
        }

        return fetchResult
    }

    /** Creates the factory that wraps the loaded network [Ad] */
    abstract fun createAdCache(): InterstitialAdWrapperFactory<Ad>

    /** Creates the network callback that completes the given fetch holder */
    abstract fun createLoadCallback(
        fetchHolder: AdFetchHolder<Ad>
    ): LoadCallback

}
