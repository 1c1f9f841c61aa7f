/*
 * Binds the Google interstitial loader to the Google Mobile Ads InterstitialAd type. It supplies
 * the factory that wraps each loaded ad for caching and the callback that forwards load results to
 * a fetch listener. All constructor dependencies pass straight to the base loader, and the factory
 * reads them back from there.
 */
package com.fyber.fairbid

import android.content.Context
import android.os.Bundle
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.sdk.mediation.adapter.google.GoogleBaseNetworkAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

internal class GoogleInterstitialAdapter(
    context: Context,
    bundle: Bundle,
    activityProvider: ActivityProvider,
    uiThreadExecutorService: ExecutorService,
    executorService: ScheduledExecutorService,
    activityInterceptor: ActivityResumeHandler,
    googleBaseNetworkAdapter: GoogleBaseNetworkAdapter<AdRequest, InterstitialAdLoadCallback>,
) : GoogleInterstitialAdLoader<AdRequest, InterstitialAdLoadCallback, InterstitialAd>(
    context, bundle, activityProvider, uiThreadExecutorService, executorService, activityInterceptor, googleBaseNetworkAdapter
) {

    /**
     * Each wrap call builds a fresh CachedInterstitialAd around the loaded ad. It reuses this
     * adapter's activity provider, executors and resume handler, and takes its network tag from
     * googleBaseNetworkAdapter.
     */
    override fun createAdCache(): InterstitialAdWrapperFactory<InterstitialAd> {
        return object : InterstitialAdWrapperFactory<InterstitialAd> {
            override fun wrap(ad: InterstitialAd): CachedInterstitialAd<InterstitialAd> {
                return CachedInterstitialAd(
                    ad,
                    this@GoogleInterstitialAdapter.activityProvider,
                    this@GoogleInterstitialAdapter.uiThreadExecutorService,
                    this@GoogleInterstitialAdapter.activityInterceptor,
                    this@GoogleInterstitialAdapter.googleBaseNetworkAdapter,
                    this@GoogleInterstitialAdapter.executorService,
                    this@GoogleInterstitialAdapter.googleBaseNetworkAdapter.networkTag
                )
            }
        }
    }

    /**
     * The callback only wraps baseFetchListener and is returned as Any.
     */
    override fun createLoadCallback(baseFetchListener: InterstitialFetchListener<InterstitialAd>): Any {
        return InterstitialLoadCallback(
            baseFetchListener
        )
    }
}
