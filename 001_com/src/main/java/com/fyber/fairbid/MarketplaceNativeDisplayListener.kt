package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdShowError
import com.fyber.marketplace.fairbid.bridge.MarketplaceNativeDisplayEventsListener

/**
 * Relays marketplace native ad display events to the cached ad's adDisplay. A show emits a
 * successful display and marks a billable impression, and a click emits a click event. Show errors
 * are ignored.
 */
internal class MarketplaceNativeDisplayListener(val cachedNativeAd: MarketplaceCachedNativeAd) :
    MarketplaceNativeDisplayEventsListener {
    override fun onShow() {
        Logger.debug("MarketplaceCachedNativeAd - onImpression() called")
        // The display success is sent before the billable impression is set, and both happen on
        // every onShow call.
        cachedNativeAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
        cachedNativeAd.adDisplay.billableImpressionListener.set(true)
    }

    override fun onClick() {
        Logger.debug("MarketplaceCachedNativeAd - onClick() called")
        cachedNativeAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onError(error: MarketplaceAdShowError) {}
}
