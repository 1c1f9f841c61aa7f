/*
 * Starts one interstitial load per call and returns the future straight away. The ad unit is the
 * fetch options' network instance id, and the extras bundle is retrieved fresh for every request.
 */
package com.fyber.fairbid.sdk.mediation.adapter.nextgen

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.protocol.TpnAdLoader
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd
import java.util.concurrent.ScheduledExecutorService

/**
 * Interstitial ads load using InterstitialAd's static load method that takes in an AdRequest
 * built from the network instance id.
 */
internal class NextGenInterstitialAdLoader(
    private val activityProvider: ActivityProvider,
    private val executorService: ScheduledExecutorService,
    private val extrasBundleRetriever: BundleExtrasRetrieverTwo,
    private val nextGenApiWrapper: NextGenApiWrapper
): TpnAdLoader {

    override fun load(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val future = SettableFuture.create<DisplayableFetchResult>()
        val networkInstanceId = fetchOptions.networkInstanceId
        // The listener receives the future, the activity provider and the executor; it is the only
        // object here given the future, so the load outcome can reach the caller only through it.
        val adLoadCallback = NextGenInterstitialLoadListener(
            future,
            activityProvider,
            executorService
        )
        val extrasBundle = extrasBundleRetriever()
        // Nothing here catches exceptions, so one thrown while building or starting the request
        // propagates to the caller rather than settling the future.
        InterstitialAd.load(
            AdRequest.Builder(networkInstanceId).apply {
                setGoogleExtrasBundle(extrasBundle)
            }.build(),
            adLoadCallback
        )
        return future
    }
}
