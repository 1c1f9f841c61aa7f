/*
 * Turns a loaded Google InterstitialAd into a GoogleInterstitialCachedAd. The activity provider,
 * UI-thread executor, activity interceptor, executor service and Google adapter, with its log
 * prefix, all come from the parent config.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.sdk.mediation.adapter.google.GoogleBaseNetworkAdapter
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import java.util.concurrent.ExecutorService

internal class AdManagerInterstitialFactory(private val parent: AdapterConfig) : AdCacheProvider<InterstitialAd, GoogleInterstitialCachedAd> {
    override fun create(ad: InterstitialAd): GoogleInterstitialCachedAd {
        val adapter = parent.googleBaseNetworkAdapter
        // The cast requires an AdManagerInterstitialAd; any other InterstitialAd throws
        // ClassCastException.
        return GoogleInterstitialCachedAd(
            ad as AdManagerInterstitialAd,
            parent.activityProvider,
            parent.uiThreadExecutorService,
            parent.activityInterceptor,
            adapter,
            parent.executorService,
            adapter.logPrefix
        )
    }
}
