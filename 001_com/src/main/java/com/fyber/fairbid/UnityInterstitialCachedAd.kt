/*
 * A Unity interstitial built on UnityCachedAd. It starts with a fresh AdDisplay, logs under its
 * own tag, and supplies a show callback that does nothing.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.ActivityProvider
import com.unity3d.ads.UnityAds.UnityAdsShowCompletionState
import java.util.concurrent.ScheduledExecutorService

internal class UnityInterstitialCachedAd(
    placementId: String,
    activityProvider: ActivityProvider,
    executorService: ScheduledExecutorService
) : UnityCachedAd(placementId, activityProvider, AdDisplay.newBuilder().build(), executorService) {

    override val adLogTag: String = "UnityAdsInterstitialCachedAd"

    /**
     * Every completion state is ignored, so the show's outcome is not acted on by this callback.
     */
    override fun createShowCallback(): (UnityAdsShowCompletionState) -> Unit = { /* ignore */ }

}
