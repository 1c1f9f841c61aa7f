/*
 * Forwards Unity Ads show callbacks for one fullscreen cached ad into its AdDisplay. Show start
 * becomes a display success and a click becomes a click event. A show failure becomes an
 * internal-error display result that carries the SDK message. On completion, the caller-supplied
 * onCloseAction receives the completion state before the cached ad is told it closed, so handling
 * that state is left to the caller.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds

internal class UnityFullscreenShowListener(
        private val fullscreenCachedAd: UnityCachedAd,
        private val onCloseAction: (UnityAds.UnityAdsShowCompletionState) -> Unit
) : IUnityAdsShowListener {

    override fun onUnityAdsShowStart(placementId: String) {
        Logger.debug(fullscreenCachedAd.adLogTag + " - onImpression() triggered for instance id: " +
                fullscreenCachedAd.instanceId
        )

        fullscreenCachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onUnityAdsShowClick(placementId: String) {
        Logger.debug(fullscreenCachedAd.adLogTag + " - onClick() for " +
                "instance id: ${fullscreenCachedAd.instanceId} triggered"
        )
        fullscreenCachedAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onUnityAdsShowComplete(
        placementId: String,
        state: UnityAds.UnityAdsShowCompletionState
    ) {
        Logger.debug("UnityAdsFullscreenAdShowListener - ad for \"$placementId\" was closed " +
                "with state \"${state.name}\"")
        // onCloseAction runs first, so its handling of the completion state happens before
        // onAdClosed.
        onCloseAction(state)
        fullscreenCachedAd.onAdClosed()
    }

    override fun onUnityAdsShowFailure(
        placementId: String,
        error: UnityAds.UnityAdsShowError,
        message: String
    ) {
        Logger.debug(fullscreenCachedAd.adLogTag + " - onShowError() triggered for instance id: " +
                "${fullscreenCachedAd.instanceId} with message \"$message\"")
        // No request failure is attached, unlike the InMobi show error, which uses
        // RequestFailure.INTERNAL.
        val showError = DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, message, null)
        fullscreenCachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult(showError))
    }
}
