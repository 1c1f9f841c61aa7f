/*
 * Loads AdMob interstitial ads by passing all its dependencies to BaseInterstitialAdLoader. It
 * supplies two pieces: an InterstitialAdFactory bound to this loader as the ad
 * cache provider, and an AdManagerInterstitialListener wrapping the fetch listener as the load
 * task.
 */
package com.fyber.fairbid

import android.content.Context
import android.os.Bundle

import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.sdk.mediation.adapter.google.admob.AdMobAdapter

import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

internal class AdMobFetchAdapter(
    context: Context,
    bundle: Bundle,
    activityProvider: ActivityProvider,
    uiThreadExecutorService: ExecutorService,
    executorService: ScheduledExecutorService,
    activityInterceptor: ActivityInterceptor,
    googleBaseNetworkAdapter: AdMobAdapter
) : BaseInterstitialAdLoader(
    context,
    bundle,
    activityProvider,
    uiThreadExecutorService,
    executorService,
    activityInterceptor,
    googleBaseNetworkAdapter
) {

    override fun getAdCacheProvider() = InterstitialAdFactory(this)

    override fun createLoadTask(
        baseFetchListener: AdMobFetchListener
    ): Any {
        // The returned listener wraps the given fetch listener, and the declared return type is
        // Any.
        return AdManagerInterstitialListener(baseFetchListener)
    }
}
