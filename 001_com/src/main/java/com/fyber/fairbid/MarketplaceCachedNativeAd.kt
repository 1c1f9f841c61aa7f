/*
 * Wraps a Marketplace native ad so it can be fetched and shown through the mediation layer. load
 * hands the placement, JSON and response to MarketplaceBridge with a MarketplaceNativeLoadListener
 * holding this ad and the fetch future; onNativeAdReady then attaches a display listener and
 * stores a wrapper, which is what makes the ad available. Until that happens getNativeAd throws
 * and show reports NOT_READY.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.ads.nativead.internal.InternalNativeAd
import com.fyber.fairbid.ads.nativead.internal.logResolvedNativeAdProperties
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.NativeCachedAd
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridge
import com.fyber.marketplace.fairbid.bridge.MarketplaceNativeAd
import org.json.JSONObject

internal class MarketplaceCachedNativeAd(
    private val placementId: String,
    private val marketplaceBridge: MarketplaceBridge,
    private val context: Context
) : NativeCachedAd, ActivityAwareAd {
    // Exposed as a plain field under its own name, so it does not clash with the nativeAd property
    @JvmField
    var nativeAdWrapper: MarketplaceNativeAdWrapper? = null

    /**
     * Built once per ad and returned by every show call, so all display events share the same
     * streams.
     */
    val adDisplay: AdDisplay = AdDisplay.newBuilder()
        .supportsBillableImpressionCallback(true)
        .build()

    override val nativeAd: InternalNativeAd
        get() = nativeAdWrapper ?: throw IllegalArgumentException("Native ad is not ready yet.")

    override fun load(
        fetchResult: SettableFuture<DisplayableFetchResult>,
        json: JSONObject,
        response: Map<String, String>
    ) {
        Logger.debug("MarketplaceCachedNativeAd - load() called")
        marketplaceBridge.loadNativeAd(
            placementId,
            json,
            response,
            MarketplaceNativeLoadListener(this, fetchResult)
        )
    }

    override fun show(): AdDisplay {
        // The same AdDisplay is still returned when not ready, carrying the NOT_READY event
        // instead of a display.
        if (!isAvailable()) {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }

        return adDisplay
    }

    override fun isAvailable(): Boolean = nativeAdWrapper != null

    internal fun onNativeAdReady(bridgeNativeAd: MarketplaceNativeAd) {
        // The display listener is attached before the wrapper is stored, so events are routed as
        // soon as the ad becomes available.
        bridgeNativeAd.setDisplayEventsListener(MarketplaceNativeDisplayListener(this))

        nativeAdWrapper = MarketplaceNativeAdWrapper(
            bridgeNativeAd = bridgeNativeAd,
            onDestroyCallback = { destroyNativeAd(bridgeNativeAd) },
            placementId = placementId,
            context = context
        ).also { it.logResolvedNativeAdProperties("MarketplaceCachedNativeAd") }
    }

    private fun destroyNativeAd(nativeAd: MarketplaceNativeAd) {
        // Any exception thrown while destroying is caught and discarded.
        runCatching {
            nativeAd.destroy()
        }
    }
}
