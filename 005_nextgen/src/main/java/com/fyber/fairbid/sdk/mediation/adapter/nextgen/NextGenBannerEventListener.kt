/*
 * Forwards a shown banner's callbacks to the AdDisplay it was given: each click emits true on the
 * click stream, and an impression sets the billable impression listener to true.
 */
package com.fyber.fairbid.sdk.mediation.adapter.nextgen

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.Logger
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdEventCallback

class NextGenBannerEventListener(
    private val adDisplay: AdDisplay,
): BannerAdEventCallback {
    override fun onAdClicked() {
        Logger.debug("NextGenBannerEventListener - Banner ad clicked.")
        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdImpression() {
        Logger.debug("NextGenBannerEventListener - Banner ad recorded an impression.")
        adDisplay.billableImpressionListener.set(true)
    }
}
