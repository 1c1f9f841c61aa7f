/*
 * Forwards marketplace banner display events: clicks go to the cached ad's click stream, size
 * changes go to the banner wrapper's optional listener, and show events are ignored.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import com.fyber.marketplace.fairbid.bridge.MarketplaceBannerDisplayEventsListener

internal class MarketplaceCachedBannerListener(
    private val cachedBannerAd: MarketplaceCachedBannerAd,
    private val bannerWrapper: MarketplaceBannerWrapper
) : MarketplaceBannerDisplayEventsListener {
    override fun onShow() {}
    override fun onClick() {
        Logger.debug("MarketplaceCachedBannerAd - onClick() called")
        cachedBannerAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onSizeChange(width: Int, height: Int) {
        // If no sizeChangeListener is set, the new size is dropped.
        bannerWrapper.sizeChangeListener?.onSizeChange(width, height)
    }
}
