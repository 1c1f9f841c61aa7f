/*
 * Forwards Pangle native-ad interaction callbacks to an AdDisplay: showing reports display success
 * and the billable impression together, clicks go to the click stream, and dismissal completes the
 * close listener.
 */
package com.fyber.fairbid

import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdInteractionListener
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult

internal class PangleAdDisplayListener(private val adDisplay: AdDisplay) :
    PAGNativeAdInteractionListener {
    override fun onAdShowed() {
        adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
        adDisplay.billableImpressionListener.set(true)
    }

    override fun onAdClicked() {
        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdDismissed() {
        adDisplay.closeListener.set(true)
    }
}
