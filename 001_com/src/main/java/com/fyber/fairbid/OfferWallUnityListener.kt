/*
 * Relays offer wall callbacks to Unity. Each callback becomes an event or command object that goes
 * to OfferWallUnityHelper.sendMessage, and every call is logged under one tag.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.offerwall.OfferWallError
import com.fyber.fairbid.ads.offerwall.OfferWallListener
import com.fyber.fairbid.sdk.extensions.unity3d.OfferWallUnityHelper
import com.fyber.utils.FyberLogger

class OfferWallUnityListener : OfferWallListener {

    companion object {
        private const val TAG = "OfferWallUnityHelper"
    }

    override fun onShowError(placementId: String?, error: OfferWallError) {
        FyberLogger.w(TAG, "onShowError")

        // Unlike show and close, the error event keeps a placement id that may be null.
        val event = OfferWallShowErrorEvent(placementId, error)
        OfferWallUnityHelper.sendMessage(event)
    }

    override fun onShow(placementId: String?) {
        FyberLogger.d(TAG, "onShow")

        // A null id becomes an empty string, so the command always carries a non-null id.
        val safePlacementId = placementId ?: ""
        val command = ShowPlacementCommand(safePlacementId)
        OfferWallUnityHelper.sendMessage(command)
    }

    override fun onClose(placementId: String?) {
        FyberLogger.d(TAG, "onClose")

        val safePlacementId = placementId ?: ""
        val event = ClosePlacementEvent(safePlacementId)
        OfferWallUnityHelper.sendMessage(event)
    }
}
