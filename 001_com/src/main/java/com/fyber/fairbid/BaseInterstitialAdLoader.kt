/*
 * Loads interstitial ads through the Google SDK wrapper of a GoogleBaseNetworkAdapter and reports
 * the outcome through a SettableFuture. load() turns away PMN requests when the adapter is not
 * programmatic. Otherwise it prepares the bundle, builds an AdRequest, wraps the future in an
 * AdMobFetchListener and passes a load task built by the subclass to the SDK on the UI thread.
 * Subclasses choose the load task and the cache provider the listener uses.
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
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.protocol.TpnAdLoader
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.sdk.mediation.adapter.google.GoogleBaseNetworkAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

internal abstract class BaseInterstitialAdLoader(
    val context: Context,
    val baseBundle: Bundle,
    val activityProvider: ActivityProvider,
    val uiThreadExecutorService: ExecutorService,
    val executorService: ScheduledExecutorService,
    val activityInterceptor: ActivityInterceptor,
    val googleBaseNetworkAdapter: GoogleBaseNetworkAdapter<*, *>,
) : TpnAdLoader {
    val loaderName: String = googleBaseNetworkAdapter.logPrefix + "InterstitialAdLoader"
    val network: Network = googleBaseNetworkAdapter.network
    val adRequestBuilder = googleBaseNetworkAdapter.googleSdk
    val bundleSetup = googleBaseNetworkAdapter.testDeviceHelper
    /**
     * Fixed at construction from the adapter's type, and decides whether load() may serve a PMN
     * ad.
     */
    val isProgrammatic = googleBaseNetworkAdapter is ProgrammaticNetworkAdapter

    /**
     * Whatever this returns becomes the listener argument of loadInterstitialAd. It must therefore
     * be a type the SDK wrapper accepts.
     */
    abstract fun createLoadTask(listener: AdMobFetchListener): Any

    abstract fun getAdCacheProvider(): AdCacheProvider<InterstitialAd, GoogleInterstitialCachedAd>

    override fun load(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("$loaderName - load() called")

        // When the adapter is not programmatic, a PMN ad gets an already-completed NO_FILL future
        // at once and the SDK is never called.
        if (fetchOptions.pmnAd != null && !isProgrammatic) {
            Logger.debug(
                "$loaderName - load() for pmn called but it's not supported by " +
                        "${googleBaseNetworkAdapter.marketingName}.\nPMN = ${fetchOptions.pmnAd}"
            )

            return SettableFuture.create<DisplayableFetchResult>().also {
                it.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.NO_FILL,
                            "$loaderName - ${network.marketingName} does not support programmatic interstitials."
                        )
                    )
                )
            }
        }

        val fetchResultFuture = SettableFuture.create<DisplayableFetchResult>()

        // Runs before the request is built, so buildRequest reads the processed bundle.
        // Test mode is passed as the pair of hybrid-setup flag and ad request id.
        bundleSetup.putRequestInfo(
            baseBundle = baseBundle,
            requestInfo = fetchOptions.isHybridSetup to fetchOptions.adRequestId,
            isQueryInfoRequester = fetchOptions.isPmnLoad,
        )

        // The markup is null for ordinary loads and is set only when a PMN ad is present.
        val publisherAdRequest: AdRequest = adRequestBuilder.buildRequest(
            baseBundle = baseBundle,
            markup = fetchOptions.pmnAd?.markup
        )

        val fetchListener = AdMobFetchListener(
            fetchResultFuture,
            interstitialCachedAdFactory = getAdCacheProvider(),
            shortNameForTag = googleBaseNetworkAdapter.logPrefix
        )
        val loadTask = createLoadTask(fetchListener)

        // The SDK call is posted to the UI thread executor, so the future is returned unresolved
        // and completed later by the fetch listener.
        uiThreadExecutorService.execute {
            adRequestBuilder.loadInterstitialAd(
                context = context,
                node = fetchOptions.networkInstanceId,
                adRequest = publisherAdRequest,
                listener = loadTask
            )
        }

        return fetchResultFuture
    }
}
