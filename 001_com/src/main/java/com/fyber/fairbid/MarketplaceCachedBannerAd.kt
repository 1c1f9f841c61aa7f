/*
 * Loads a marketplace banner through the bridge, then later places it in a new CenteredFrameLayout
 * on the UI thread. load hands the bridge a listener that holds this ad and the fetch future. show
 * builds the view and reports it as a DisplayResult on adDisplay.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.marketplace.fairbid.bridge.MarketplaceBannerAd
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridge
import org.json.JSONObject
import java.util.concurrent.ExecutorService

internal class MarketplaceCachedBannerAd(
    private val uiThreadExecutorService: ExecutorService,
    private val placementId: String,
    private val marketplaceBridge: MarketplaceBridge,
    context: Context,
    val adDisplay: AdDisplay = AdDisplay.newBuilder().build()
):
    ActivityAwareAd {

    var bannerAd: MarketplaceBannerAd? = null
    private val context: Context = context

    /**
     * Always true; readiness is not checked here.
     */
    override fun isAvailable(): Boolean = true

    override fun show(): AdDisplay {
        Logger.debug("MarketplaceCachedBannerAd - show() called")
        // show returns adDisplay at once. The display event arrives later, after the executor runs
        // this block.
        uiThreadExecutorService.execute(Runnable {
            val bannerView = CenteredFrameLayout(context)
            bannerView.contentDescription = "FmpNetwork_Banner"
            bannerView.tag = "FmpNetwork_Banner"
            // bannerAd is read inside the block, so the value it has when the block runs, not at
            // the show call, is what gets shown.
            val bannerDisplayResult = MarketplaceBannerWrapper(bannerAd, bannerView)

            bannerAd?.showInView(bannerView, MarketplaceCachedBannerListener(this, bannerDisplayResult))

            val displayResult = DisplayResult(bannerDisplayResult)
            adDisplay.displayEventStream.sendEvent(displayResult)
        })
        return adDisplay
    }

    override fun load(fetchResult: SettableFuture<DisplayableFetchResult>, auctionResponseBody: JSONObject, headers: Map<String, String>) {
        Logger.debug("MarketplaceCachedBannerAd - load() called")
        val listener = MarketplaceBannerLoadListener(this, fetchResult)
        marketplaceBridge.loadBannerAd(placementId, auctionResponseBody, headers, listener)
    }
}
