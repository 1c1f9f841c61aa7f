/*
 * Completes a pending rewarded fetch from the SDK's load callback, in the same way as the
 * interstitial listener: a failure becomes a NO_FILL result and a success becomes a cached
 * rewarded ad.
 */
package com.fyber.fairbid.sdk.mediation.adapter.nextgen

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd
import java.util.concurrent.ScheduledExecutorService

class NextGenRewardedLoadListener(private val fetchResultFuture: SettableFuture<DisplayableFetchResult>,private val activityProvider: ActivityProvider,private val scheduledExecutorService: ScheduledExecutorService) :
    AdLoadCallback<RewardedAd> {
    /**
     * The LoadAdError is logged but not passed on, so callers cannot tell no-fill apart from other
     * load errors.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) {
        Logger.debug("NextGenRewardedLoadListener - Rewarded ad failed to load. Error: $adError")
        fetchResultFuture.set(DisplayableFetchResult(FetchFailure.NO_FILL))
    }

    /**
     * The provider and executor given by the loader go to the cached ad, which passes them to its
     * ActivityRequiredCachedAd base.
     */
    override fun onAdLoaded(ad: RewardedAd) {
        Logger.debug("NextGenRewardedLoadListener - Rewarded ad loaded.")
        val cachedAd =
            NextGenRewardedCachedAd(ad, activityProvider, scheduledExecutorService)
        fetchResultFuture.set(DisplayableFetchResult(cachedAd))
    }
}
