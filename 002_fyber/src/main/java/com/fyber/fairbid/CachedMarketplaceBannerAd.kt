/*
 * Loads a marketplace banner from an auction response and displays it in a fresh centered
 * container. load5 passes the response body and headers to the bridge, along with a listener that
 * is given this ad and the fetch future. show builds the container on the UI executor, asks the
 * banner to render into it, and publishes a DisplayResult wrapping both. It returns adDisplay
 * before that queued work runs.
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

internal class CachedMarketplaceBannerAd(
    private val uiExecutor: ExecutorService,
    private val placementId: String,
    private val bridge: MarketplaceBridge,
    private val context: Context,
    private val adDisplay: AdDisplay
) : CachedAd3 {

    // Set by the load listener once the banner has been loaded
    var bannerAd: MarketplaceBannerAd? = null

    override fun load5(
        fetchResult: SettableFuture<DisplayableFetchResult>,
        auctionResponseBody: JSONObject,
        headers: Map<String, String>
    ) {
        Logger.debug("MarketplaceCachedBannerAd - load() called")

        val loadListener = MarketplaceBannerLoadListener(this, fetchResult)

        bridge.loadBannerAd(placementId, auctionResponseBody, headers, loadListener)
    }

    override fun show(): AdDisplay {
        Logger.debug("MarketplaceCachedBannerAd - show() called")
        uiExecutor.execute {
            val container = CenteredFrameLayout(context).apply {
                contentDescription = "FmpNetwork_Banner"
                tag = "FmpNetwork_Banner"
            }

            val bannerWrapper = MarketplaceBannerWrapper(bannerAd, container)
            // If no banner has been set, showInView is skipped but a DisplayResult is still sent,
            // wrapping a null banner.
            bannerAd?.showInView(
                container,
                CachedBannerDisplayListener(this, bannerWrapper)
            )

            val displayResult = DisplayResult(bannerWrapper)
            adDisplay.displayEventStream.sendEvent(displayResult)
        }
        return adDisplay
    }

    /**
     * Reports true whether or not bannerAd has been set.
     */
    override fun isAvailable(): Boolean = true
}
