/*
 * Interstitial ad whose loading and showing go through the marketplace bridge, built on the cached
 * fullscreen base class. load hands the auction response and headers to the bridge together with a
 * listener that holds this object and the fetch future. show and isAvailable depend on
 * interstitialAd, which nothing in this class assigns.
 */
package com.fyber.fairbid

import android.app.Activity
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridge
import com.fyber.marketplace.fairbid.bridge.MarketplaceInterstitialAd
import java.util.concurrent.ScheduledExecutorService
import org.json.JSONObject

class MarketplaceCachedInterstitialAd(
    activityProvider: ActivityProvider,
    val placementId: String,
    val marketplaceBridge: MarketplaceBridge,
    executorService: ScheduledExecutorService,
    adDisplay: AdDisplay = AdDisplay.newBuilder().build()
) : CachedFullscreenAdBase(adDisplay, activityProvider, executorService) {

    /**
     * While this is null, show sends NOT_READY on the display event stream and isAvailable returns
     * false.
     */
    var interstitialAd: MarketplaceInterstitialAd? = null

    override fun load(
        fetchResult: SettableFuture<DisplayableFetchResult>,
        auctionResponseBody: JSONObject,
        headers: Map<String, String>
    ) {
        Logger.debug("MarketplaceCachedInterstitialAd - load() called")
        // No ad is returned here; the outcome reaches the fetch future through the listener.
        marketplaceBridge.loadInterstitialAd(
            placementId,
            auctionResponseBody,
            headers,
            MarketplaceInterstitialLoadListener(this, fetchResult)
        )
    }

    override fun show(activity: Activity) {
        Logger.debug("MarketplaceCachedInterstitialAd - show() called")
        interstitialAd?.show(activity, MarketplaceInterstitialListener(this))
            ?: adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
    }

    override fun isAvailable(): Boolean {
        return interstitialAd?.isAvailable() ?: false
    }
}
