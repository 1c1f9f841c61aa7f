/*
 * Wraps a loaded Google InterstitialAd in a GoogleInterstitialCachedAd, passing on the loader's
 * activity provider, executors, activity interceptor and network adapter, plus the adapter's log
 * prefix.
 */
package com.fyber.fairbid

import com.google.android.gms.ads.interstitial.InterstitialAd

internal class InterstitialAdFactory(
    private val factory: BaseInterstitialAdLoader
) : AdCacheProvider<InterstitialAd, GoogleInterstitialCachedAd> {

    override fun create(ad: InterstitialAd): GoogleInterstitialCachedAd {
        return GoogleInterstitialCachedAd(
            ad,
            factory.activityProvider,
            factory.uiThreadExecutorService,
            factory.activityInterceptor,
            factory.googleBaseNetworkAdapter,
            factory.executorService,
            factory.googleBaseNetworkAdapter.logPrefix
        )
    }

}
