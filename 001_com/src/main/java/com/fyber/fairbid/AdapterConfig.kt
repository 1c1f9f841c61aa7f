/*
 * Loads Google Ad Manager interstitials for the GAM adapter through BaseInterstitialAdLoader: the
 * loaded AdManagerInterstitialAd is cached by an AdManagerInterstitialFactory bound to this loader,
 * and the load task is an Ad Manager load callback that reports into the fetch listener.
 */
package com.fyber.fairbid

import android.content.Context
import android.os.Bundle
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.sdk.mediation.adapter.google.gam.GAMAdapter
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

internal class AdapterConfig(
    context: Context,
    bundle: Bundle,
    activityProvider: ActivityProvider,
    uiThreadExecutorService: ExecutorService,
    executorService: ScheduledExecutorService,
    activityInterceptor: ActivityInterceptor,
    googleBaseNetworkAdapter: GAMAdapter
) : BaseInterstitialAdLoader(
    context,
    bundle,
    activityProvider,
    uiThreadExecutorService,
    executorService,
    activityInterceptor,
    googleBaseNetworkAdapter
) {

    override fun getAdCacheProvider() = AdManagerInterstitialFactory(this)

    override fun createLoadTask(listener: AdMobFetchListener): Any =
        object : AdManagerInterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: AdManagerInterstitialAd) {
                Logger.debug("${listener.logTag} - onLoad() triggered")
                listener.fetchResultFuture.set(
                    DisplayableFetchResult(listener.interstitialCachedAdFactory.create(ad))
                )
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                listener.onFetchError(error)
            }
        }
}
