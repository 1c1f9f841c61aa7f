/*
 * Forwards Pangle interstitial callbacks to the adapter: shown becomes an impression, a click a
 * click, and dismissal a close.
 */
package com.fyber.fairbid

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener

internal class PangleInterstitialListener(
    private val pangleInterstitialAdapter: PangleInterstitialAdapter
) : PAGInterstitialAdInteractionListener {
    override fun onAdShowed() {
        pangleInterstitialAdapter.onImpression()
    }

    override fun onAdClicked() {
        pangleInterstitialAdapter.onClick()
    }

    override fun onAdDismissed() {
        pangleInterstitialAdapter.onClose()
    }
}
