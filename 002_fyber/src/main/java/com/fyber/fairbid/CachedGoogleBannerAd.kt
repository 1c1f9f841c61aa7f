/*
 * Wraps an AdView that has already loaded. show attaches a listener that forwards banner events to
 * the shared adDisplay. It then publishes a display result wrapping the view straight away and
 * returns the same adDisplay. Availability is always reported as true.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.google.android.gms.ads.AdView

/**
 * Self contained CacheAd.
 * Does not need a network model as it has a direct Google Banner ad.
 */
internal class CachedGoogleBannerAd(
    private val bannerAd: AdView,
    private val shortNameForTag: String,
    private val adDisplay: AdDisplay
) : CachedAd {
    /**
     * Log prefix built from the short name, so "AM" gives "AMCachedBannerAd".
     */
    private val tag = "${shortNameForTag}CachedBannerAd"

    override fun show(): AdDisplay {
        Logger.debug("$tag - onShow() called")
        bannerAd.adListener = BannerAdShowListener(adDisplay, shortNameForTag)
        val displayResult: DisplayResult =
            DisplayResult(AdMobBannerWrapper(bannerAd))
        adDisplay.displayEventStream.sendEvent(displayResult)
        return adDisplay
    }

    override fun isAvailable(): Boolean = true
}
