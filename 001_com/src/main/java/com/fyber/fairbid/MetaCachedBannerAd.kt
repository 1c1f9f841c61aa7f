/*
 * Wraps a loaded banner view as a cached ad that always reports itself available. Each show sends
 * the banner, wrapped for display, as a successful display result and returns the same AdDisplay.
 */
package com.fyber.fairbid

import com.facebook.ads.AdView
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.CachedAd

internal class MetaCachedBannerAd(
    val bannerAd: AdView
) : CachedAd {
    override fun show(): AdDisplay {
        Logger.debug("MetaCachedBannerAd - onShow() called")
        adDisplay.displayEventStream.sendEvent(DisplayResult(MetaBannerAdView(bannerAd)))
        return adDisplay
    }

    override fun isAvailable(): Boolean = true

    val adDisplay = AdDisplay.newBuilder()
        .supportsBillableImpressionCallback(true)
        .build()
}
