/*
 * Forwards Google Mobile Ads banner clicks and impressions to an AdDisplay: a click goes to its
 * click stream and an impression sets its billable-impression listener. Each callback is logged
 * under a tag built from the network's short name.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.Logger
import com.google.android.gms.ads.AdListener

class BannerShowListener(
    private val adDisplay: AdDisplay,
    shortNameOfAdNetwork: String
) : AdListener() {

    private val tag = "${shortNameOfAdNetwork}BannerAdShowListener"

    override fun onAdClicked() {
        Logger.debug("$tag - onAdClicked()")
        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdImpression() {
        Logger.debug("$tag - onAdImpression()")
        adDisplay.billableImpressionListener.set(true)
    }

}
