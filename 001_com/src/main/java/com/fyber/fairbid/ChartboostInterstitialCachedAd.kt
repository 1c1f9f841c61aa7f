/*
 * Loads and shows a Chartboost interstitial for one location, exposing the outcome through one
 * load future and one AdDisplay built once per instance. A non-programmatic load creates an
 * Interstitial whose callbacks go to a ChartboostInterstitialListener built with this object, then
 * asks the SDK to cache it. show plays the ad only once the SDK reports it cached.
 */
package com.fyber.fairbid

import com.chartboost.sdk.ads.Interstitial
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.protocol.TpnAdLoader

internal class ChartboostInterstitialCachedAd(
    private val location: String
) : TpnAdLoader, CachedAd {

    val display = AdDisplay.newBuilder().build()
    val loadFuture = SettableFuture.create<DisplayableFetchResult>()
    var interstitial: Interstitial? = null

    override fun load(options: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("ChartboostInterstitialCachedAd - load() called")

        // Programmatic loads resolve the future at once with a NO_FILL failure and create no
        // Interstitial, so isAvailable stays false.
        if (options.isPmnLoad) {
            loadFuture.set(
                DisplayableFetchResult(
                    FetchFailure(RequestFailure.NO_FILL, "Chartboost does not have programmatic interstitials.")
                )
            )
        } else {
            Interstitial(location, ChartboostInterstitialListener(this)).apply {
                interstitial = this
            }.cache()
        }

        return loadFuture
    }

    override fun show(): AdDisplay {
        Logger.debug("ChartboostInterstitialCachedAd - show() called")
        // Without a cached interstitial, NOT_READY goes out on the display stream, and the same
        // AdDisplay is still returned for callers to observe.
        if (isAvailable() && interstitial != null) {
            interstitial?.show()
        } else {
            Logger.error("ChartboostInterstitialCachedAd - Interstitial was not loaded")
            display.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }
        return display
    }

    override fun isAvailable() = interstitial?.isCached() ?: false
}
