/*
 * Completes a fetch future from Unity Ads load callbacks for one cached ad and keeps that ad's
 * ready flag in step. Callbacks naming another placement are logged and dropped. A successful load
 * sets a displayable result and marks the ad ready, while a failure sets a mapped fetch failure
 * and clears the flag.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.UnityAds

internal class UnityAdsLoadListener(
    private val fetchResult: SettableFuture<DisplayableFetchResult>,
    private val fullscreenCachedAd: UnityCachedAd
) : IUnityAdsLoadListener {

    /**
     * Captured once at construction, and both callbacks compare against it before touching the
     * future or the flag.
     */
    private val placementId: String = fullscreenCachedAd.instanceId

    override fun onUnityAdsAdLoaded(placementId: String) {
        if (this.placementId != placementId) {
            Logger.warn("onUnityAdsAdLoaded called for placementId: $placementId but expected placement was ${this.placementId}. Disregarding this callback")
            return
        }

        fetchResult.set(DisplayableFetchResult(fullscreenCachedAd))
        fullscreenCachedAd.let { ad ->
            Logger.debug("${ad.adLogTag} - onLoad() called for instance id: ${ad.instanceId}")
            ad.readyFlag.set(true)
        }
    }

    override fun onUnityAdsFailedToLoad(placementId: String, error: UnityAds.UnityAdsLoadError, message: String) {
        if (this.placementId != placementId) {
            Logger.warn("onUnityAdsFailedToLoad called for placementId: $placementId but expected placement was ${this.placementId}. Disregarding this callback")
            return
        }

        // Invalid argument, failed initialization and internal errors all become an INTERNAL
        // failure that carries Unity's message. Timeout and no fill map to their own constants,
        // and any other value becomes UNKNOWN, so NO_FILL, for example, yields
        // FetchFailure.NO_FILL.
        val fetchFailure = when (error) {
            UnityAds.UnityAdsLoadError.INVALID_ARGUMENT,
            UnityAds.UnityAdsLoadError.INITIALIZE_FAILED,
            UnityAds.UnityAdsLoadError.INTERNAL_ERROR ->  {
                FetchFailure(RequestFailure.INTERNAL, message)
            }
            UnityAds.UnityAdsLoadError.TIMEOUT -> {
                FetchFailure.TIMEOUT
            }
            UnityAds.UnityAdsLoadError.NO_FILL -> {
                FetchFailure.NO_FILL
            }
            else -> {
                FetchFailure.UNKNOWN
            }
        }

        fetchResult.set(DisplayableFetchResult(fetchFailure))
        fullscreenCachedAd.let { ad ->
            Logger.debug("${ad.adLogTag} - onFetchError() triggered for instance id: ${ad.instanceId} with message \"$message\"")
            // Clearing the flag keeps the ad from being reported ready after a failed load.
            ad.readyFlag.set(false)
        }
    }
}
