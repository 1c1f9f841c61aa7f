package com.fyber.fairbid

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener

/**
 * AdListener to handle Pangle banner listener's events
 */
internal class PangleBannerListener(
    private val adapter: PangleBannerAdapter
) : PAGBannerAdInteractionListener {

    /**
     * The billable impression is flagged when Pangle reports the banner as shown.
     */
    override fun onAdShowed() {
        // call billable impression event
        adapter.adDisplay.billableImpressionListener.set(true)
    }

    /**
     * Clicks are forwarded to the adapter.
     */
    override fun onAdClicked() {
        adapter.onClick()
    }

    override fun onAdDismissed() {
        // Dismissal is not reported
    }
}
