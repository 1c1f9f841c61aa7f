/*
 * Unity Ads interstitial variant of FullscreenCachedAd. It supplies its ad name, reports the
 * INTERSTITIAL type and returns a show-completion callback that does nothing.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.unity3d.ads.UnityAds
import java.util.concurrent.ScheduledExecutorService

class UnityAdsInterstitialAd(
        adDisplay: AdDisplay,
        activityProvider: ActivityProvider,
        placementId: String,
        executorService: ScheduledExecutorService
) : FullscreenCachedAd(adDisplay, activityProvider, placementId, executorService) {

    override fun getAdName(): String {
        return "UnityAdsInterstitialCachedAd"
    }

    fun getAdType(): Constants.AdType {
        return Constants.AdType.INTERSTITIAL
    }

    /**
     * A shared singleton is returned, so every instance hands out the same callback object, and
     * that callback ignores every completion state.
     */
    override fun getShowCompletionCallback(): (UnityAds.UnityAdsShowCompletionState) -> Unit {
        return UnityAdsShowCompletionNoOp
    }

    private object UnityAdsShowCompletionNoOp : (UnityAds.UnityAdsShowCompletionState) -> Unit {
        override fun invoke(state: UnityAds.UnityAdsShowCompletionState) = Unit
    }
}
