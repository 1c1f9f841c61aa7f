/*
 * Starts a rewarded ad request for one network instance and returns a future that the load
 * listener completes later. The instance id from the fetch options is used as the ad unit id, and
 * the request carries the extras bundle taken from the retriever.
 */
package com.fyber.fairbid.sdk.mediation.adapter.nextgen

import android.os.Bundle
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.protocol.TpnAdLoader
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd
import java.util.concurrent.ScheduledExecutorService

class NextGenRewardedAdLoader(
    private val activityProvider: ActivityProvider,
    private val scheduledExecutorService: ScheduledExecutorService,
    private val extrasBundleRetriever: Function0<Bundle>,
    private val nextGenAPIWrapper: NextGenApiWrapper
) : TpnAdLoader {
    /**
     * Returns at once, and the future stays pending until the SDK calls onAdLoaded or
     * onAdFailedToLoad on the listener.
     */
    override fun load(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val settableFuture = SettableFuture.create<DisplayableFetchResult>()
        val adUnitId = fetchOptions.networkInstanceId
        val nextGenRewardedLoadListener = NextGenRewardedLoadListener(settableFuture,activityProvider,scheduledExecutorService)
        RewardedAd.load(
            AdRequest.Builder(adUnitId)
                .setGoogleExtrasBundle(extrasBundleRetriever.invoke())
                .build(), nextGenRewardedLoadListener
        )
        return settableFuture
    }
}
