/*
 * Wraps each virtual currency outcome in an event object and sends it through
 * OfferWallUnityHelper. Success is logged at debug level and errors at warning level, both under
 * the helper's tag.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.offerwall.VirtualCurrencyErrorResponse
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyListener
import com.fyber.fairbid.ads.offerwall.VirtualCurrencySuccessfulResponse
import com.fyber.fairbid.sdk.extensions.unity3d.OfferWallUnityHelper
import com.fyber.utils.FyberLogger

// Forwards virtual currency callbacks to the Unity offer wall helper.
internal class VirtualCurrencyForwarder : VirtualCurrencyListener {

    override fun onVirtualCurrencySuccess(
        response: VirtualCurrencySuccessfulResponse
    ) {
        FyberLogger.d("OfferWallUnityHelper", "onVirtualCurrencySuccess")
        // Success and error responses become distinct event types, so the receiver can tell the
        // two outcomes apart.
        val event = VirtualCurrencySuccessEvent(response)
        OfferWallUnityHelper.sendMessage(event)
    }

    override fun onVirtualCurrencyError(error: VirtualCurrencyErrorResponse) {
        FyberLogger.w("OfferWallUnityHelper", "onVirtualCurrencyError")
        val event = VirtualCurrencyErrorResult(error)
        OfferWallUnityHelper.sendMessage(event)
    }
}
