/*
 * Specializes the generic Google interstitial loader for Ad Manager by fixing its request,
 * callback and ad types. It supplies a factory that turns each loaded AdManagerInterstitialAd into
 * a CachedInterstitialAd, and the callback used for loads. Constructor arguments are only passed
 * to the base class, so the overrides read them back as base members.
 */
package com.fyber.fairbid

import android.content.Context
import android.os.Bundle
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.sdk.mediation.adapter.google.GoogleBaseNetworkAdapter
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

/**
 * Interstitial loader for Google Ad Manager ads.
 */
class InterstitialAdAdapter(
    context: Context,
    bundle: Bundle,
    activityProvider: ActivityProvider,
    uiThreadExecutorService: ExecutorService,
    executorService: ScheduledExecutorService,
    activityInterceptor: ActivityResumeHandler,
    googleBaseNetworkAdapter: GoogleBaseNetworkAdapter<AdManagerAdRequest, AdManagerInterstitialAdLoadCallback>
) : GoogleInterstitialAdLoader<AdManagerAdRequest, AdManagerInterstitialAdLoadCallback, AdManagerInterstitialAd>(
    context,
    bundle,
    activityProvider,
    uiThreadExecutorService,
    executorService,
    activityInterceptor,
    googleBaseNetworkAdapter
) {

    /**
     * Each wrap call builds a new CachedInterstitialAd around the loaded ad, sharing the loader's
     * executors, activity handling and network adapter, and tags it with the adapter's networkTag.
     */
    override fun createAdCache(): InterstitialAdWrapperFactory<AdManagerInterstitialAd> {
        return object : InterstitialAdWrapperFactory<AdManagerInterstitialAd> {
            override fun wrap(ad: AdManagerInterstitialAd) = CachedInterstitialAd(
                ad,
                activityProvider,
                uiThreadExecutorService,
                activityInterceptor,
                googleBaseNetworkAdapter,
                executorService,
                googleBaseNetworkAdapter.networkTag
            )
        }
    }

    /**
     * The base contract types the callback as Any; the InterstitialLoadCallback made here is built
     * around baseFetchListener.
     */
    override fun createLoadCallback(baseFetchListener: InterstitialFetchListener<AdManagerInterstitialAd>): Any {
        return InterstitialLoadCallback(baseFetchListener)
    }
}
