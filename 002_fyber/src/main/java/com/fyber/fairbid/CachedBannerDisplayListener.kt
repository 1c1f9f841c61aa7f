/*
 * Relays a cached banner's display events: a click goes out as a true event on the ad's click
 * stream, a size change goes to the wrapper's listener, and a show needs no action.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import com.fyber.marketplace.fairbid.bridge.MarketplaceBannerDisplayEventsListener

internal class CachedBannerDisplayListener(
    private val cachedBannerAd: CachedBannerAd,
    private val bannerWrapper: MarketplaceBannerWrapper
) : MarketplaceBannerDisplayEventsListener {

    override fun onShow() {
        // No-op
    }

    override fun onClick() {
        Logger.debug("MarketplaceCachedBannerAd - onClick() called")
        cachedBannerAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onSizeChange(width: Int, height: Int) {
        // Skipped when the wrapper has no size listener set.
        bannerWrapper.sizeChangeListener?.onSizeChange(width, height)
    }
}
