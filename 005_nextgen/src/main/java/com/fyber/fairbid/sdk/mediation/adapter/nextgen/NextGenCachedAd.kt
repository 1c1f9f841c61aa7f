/*
 * Holds one loaded banner until it is shown. show registers the event listener on the banner
 * before emitting the display result, so clicks and impressions reach the same AdDisplay the
 * caller receives.
 */
package com.fyber.fairbid.sdk.mediation.adapter.nextgen

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.google.android.libraries.ads.mobile.sdk.banner.AdView
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd

/**
 * A loaded banner ad that can be shown to the user.
 */
class NextGenCachedAd(
    private val adView: AdView,
    private val bannerAd: BannerAd
) : CachedAd {

    /**
     * Created once per cached ad with billable impression support, which the event listener
     * reports through billableImpressionListener.
     */
    private val adDisplay = AdDisplay.newBuilder()
        .supportsBillableImpressionCallback(true)
        .build()

    override fun show(): AdDisplay {
        bannerAd.setAdEventCallback(NextGenBannerEventListener(adDisplay))
        adDisplay.displayEventStream.sendEvent(
            DisplayResult(NextGenBannerWrapper(adView, bannerAd))
        )
        return adDisplay
    }

    /**
     * Always true, including after show has been called.
     */
    override fun isAvailable(): Boolean {
        return true
    }
}
