/*
 * Relays Marketplace interstitial display events to the cached ad's AdDisplay. A show emits a
 * SUCCESS display result, a click emits a click event, and a close sets the close listener.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdShowError
import com.fyber.marketplace.fairbid.bridge.MarketplaceInterstitialDisplayEventsListener

internal class MarketplaceInterstitialListener(
    private val cachedInterstitialAd: MarketplaceCachedInterstitialAd
) : MarketplaceInterstitialDisplayEventsListener {
    override fun onShow() {
        Logger.debug("MarketplaceCachedInterstitialAd - onImpression() called")
        cachedInterstitialAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    /**
     * Show errors produce no display event and are not logged.
     */
    override fun onShowError(adError: MarketplaceAdShowError) = Unit

    override fun onClick() {
        Logger.debug("MarketplaceCachedInterstitialAd - onClick() called")
        cachedInterstitialAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onClose() {
        Logger.debug("MarketplaceCachedInterstitialAd - onClose() called")
        // The close is reported through a settable listener rather than through an event stream.
        cachedInterstitialAd.adDisplay.closeListener.set(true)
    }
}
