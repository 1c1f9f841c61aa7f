/*
 * Turns Unity Ads show callbacks for one FullscreenCachedAd into events on its adDisplay and runs
 * a close hook supplied by the caller. Show failures are mapped from UnityAdsShowError to a
 * DisplayResult error type and sent on the display stream. Show start sends success, and clicks go
 * to the click stream. On completion, onCloseAction receives the completion state before the ad's
 * own onClose runs.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds

class UnityAdsFullscreenShowListener(
  val fullscreenCachedAd: FullscreenCachedAd,
  val onCloseAction: (completionState: UnityAds.UnityAdsShowCompletionState) -> Unit
) : IUnityAdsShowListener {

  override fun onUnityAdsShowFailure(
    placementId: String,
    error: UnityAds.UnityAdsShowError,
    message: String
  ) {
    Logger.debug("${fullscreenCachedAd.networkName()} - onShowError() triggered for instance id: ${fullscreenCachedAd.instanceId} with message \"$message\"")
    // NOT_INITIALIZED and NOT_READY map to NOT_READY; INVALID_ARGUMENT maps to REQUEST_ERROR;
    // ALREADY_SHOWING maps to AD_REUSED; INTERNAL_ERROR, NO_CONNECTION and VIDEO_PLAYER_ERROR map
    // to INTERNAL_ERROR; TIMEOUT maps to TIMEOUT. Unity's message is passed through, and no
    // RequestFailure is attached.
    fullscreenCachedAd.adDisplay.displayEventStream.sendEvent(
      DisplayResult(
        when (error) {
          UnityAds.UnityAdsShowError.NOT_INITIALIZED ->
            DisplayResult.Error(DisplayResult.ErrorType.NOT_READY, message, null)
          UnityAds.UnityAdsShowError.NOT_READY ->
            DisplayResult.Error(DisplayResult.ErrorType.NOT_READY, message, null)
          UnityAds.UnityAdsShowError.INVALID_ARGUMENT ->
            DisplayResult.Error(DisplayResult.ErrorType.REQUEST_ERROR, message, null)
          UnityAds.UnityAdsShowError.ALREADY_SHOWING ->
            DisplayResult.Error(DisplayResult.ErrorType.AD_REUSED, message, null)
          UnityAds.UnityAdsShowError.INTERNAL_ERROR ->
            DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, message, null)
          UnityAds.UnityAdsShowError.NO_CONNECTION ->
            DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, message, null)
          UnityAds.UnityAdsShowError.VIDEO_PLAYER_ERROR ->
            DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, message, null)
          UnityAds.UnityAdsShowError.TIMEOUT ->
            DisplayResult.Error(DisplayResult.ErrorType.TIMEOUT, message, null)
        }
      )
    )
  }

  override fun onUnityAdsShowStart(placementId: String) {
    Logger.debug("${fullscreenCachedAd.networkName()} - onImpression() triggered for instance id: ${fullscreenCachedAd.instanceId}")
    // Show start counts as the successful display.
    fullscreenCachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
  }

  override fun onUnityAdsShowClick(placementId: String) {
    Logger.debug("${fullscreenCachedAd.networkName()} - onClick() for instance id: ${fullscreenCachedAd.instanceId} triggered")
    fullscreenCachedAd.adDisplay.clickEventStream.sendEvent(true)
  }

  override fun onUnityAdsShowComplete(
    placementId: String,
    state: UnityAds.UnityAdsShowCompletionState
  ) {
    Logger.debug("UnityAdsFullscreenAdShowListener - ad for \"$placementId\" was closed with state \"${state.name}\"")
    // The hook gets the completion state first, so it runs before onClose.
    onCloseAction(state)
    fullscreenCachedAd.onClose()
  }
}
