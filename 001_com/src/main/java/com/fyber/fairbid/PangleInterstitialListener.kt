/*
 * Forwards Pangle interstitial interaction callbacks to the adapter's adDisplay. A show becomes a
 * display success, a click becomes a click event, and a dismissal completes the close listener.
 */
package com.fyber.fairbid

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener
import com.fyber.fairbid.common.lifecycle.DisplayResult

internal class PangleInterstitialListener(private val pangleInterstitialAdapter: PangleInterstitialAdapter) :
    PAGInterstitialAdInteractionListener {
    override fun onAdShowed() {
        pangleInterstitialAdapter.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onAdClicked() {
        pangleInterstitialAdapter.adDisplay.clickEventStream.sendEvent(true)

    }

    override fun onAdDismissed() {
        pangleInterstitialAdapter.adDisplay.closeListener.set(true)
    }
}
