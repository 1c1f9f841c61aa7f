/*
 * Bridges banner AdListener callbacks into the shared AdDisplay: an impression sets the
 * billable-impression flag and a click sends true on the click stream, each logged under a tag
 * built from the given short name.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.google.android.gms.ads.AdListener

internal class BannerAdShowListener(val adDisplay: AdDisplay, shortNameForTag: String) : AdListener() {

    private val logTag = "${shortNameForTag}BannerAdShowListener"

    override fun onAdImpression() {
        LogHelper.log(StringBuilder(), logTag, " - onAdImpression()")
        adDisplay.billableImpressionListener.set(true)
    }

    override fun onAdClicked() {
        LogHelper.log(StringBuilder(), logTag, " - onAdClicked()")
        adDisplay.clickEventStream.sendEvent(true)
    }
}
