/*
 * Turns Unity Ads load callbacks for one placement into the result of a SettableFuture. A load
 * completes it with the cached ad and marks the ad loaded. A failure completes it with a mapped
 * FetchFailure and marks the ad not loaded. Callbacks for any other placement id are logged and
 * ignored.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.UnityAds

/**
 * A callback [IUnityAdsLoadListener] that finishes a future upon ad loading either
 * succeeding or failing.
 */
internal class UnityAdsLoadListener(
    private val fetchResult: SettableFuture<DisplayableFetchResult>,
    private val fullscreenCachedAd: FullscreenCachedAd
) : IUnityAdsLoadListener {
    /**
     * Read once at construction; both callbacks compare their placement id against it.
     */
    val placementId = fullscreenCachedAd.placementId()

    override fun onUnityAdsAdLoaded(placementId: String) {
        if (placementId != this.placementId) {
            Logger.warn("onUnityAdsAdLoaded called for placementId: $placementId but expected placement " +
                "was ${this.placementId}. Disregarding this callback")
            return
        }
        fetchResult.set(DisplayableFetchResult(fullscreenCachedAd))
        Logger.debug(fullscreenCachedAd.logTag() + " - onLoad() called for instance id: " + fullscreenCachedAd.instanceId)
        fullscreenCachedAd.loaded.set(true)
    }

    override fun onUnityAdsFailedToLoad(placementId: String, error: UnityAds.UnityAdsLoadError, message: String) {
        if (placementId != this.placementId) {
            Logger.warn("onUnityAdsFailedToLoad called for placementId: $placementId but expected placement " +
                "was ${this.placementId}. Disregarding this callback")
            return
        }
        // NO_FILL and TIMEOUT map to matching constants; argument, initialization and internal
        // errors become an INTERNAL failure carrying Unity's message; any other value becomes
        // UNKNOWN.
        val failure: FetchFailure = when (error) {
            UnityAds.UnityAdsLoadError.NO_FILL -> FetchFailure.NO_FILL
            UnityAds.UnityAdsLoadError.INVALID_ARGUMENT,
            UnityAds.UnityAdsLoadError.INITIALIZE_FAILED,
            UnityAds.UnityAdsLoadError.INTERNAL_ERROR -> FetchFailure(RequestFailure.INTERNAL, message)
            UnityAds.UnityAdsLoadError.TIMEOUT -> FetchFailure.TIMEOUT
            else -> FetchFailure.UNKNOWN
        }

        val result = DisplayableFetchResult(failure)
        // The failure still completes the future, so waiters get a result instead of waiting.
        fetchResult.set(result)

        Logger.debug(fullscreenCachedAd.logTag() + " - onFetchError() triggered for instance id: " + fullscreenCachedAd.instanceId + " with message \"$message\"")
        fullscreenCachedAd.loaded.set(false)
    }
}
