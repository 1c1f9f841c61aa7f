/*
 * Forwards Pangle banner callbacks to the adapter's AdDisplay: a show marks the billable
 * impression, a click sends a click event, and a dismissal is ignored.
 */
package com.fyber.fairbid

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener

internal class PangleBannerListener (
    private val pangleBannerAdapter: PangleBannerAdapter
) : PAGBannerAdInteractionListener {

    override fun onAdShowed() {
        pangleBannerAdapter.adDisplay.billableImpressionListener.set(true)
    }

    override fun onAdDismissed() {}

    override fun onAdClicked() {
        pangleBannerAdapter.adDisplay.clickEventStream.sendEvent(true)
    }
}
