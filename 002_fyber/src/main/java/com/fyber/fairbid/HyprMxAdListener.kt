/*
 * Routes HyprMX show callbacks to the cached ad stored under the placement's name in
 * AdapterRegistry2. The error and close handlers act only when they remove that name from the
 * active-ads map, so a show can report at most one of these two endings. The start handler only
 * reads the map.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.placement.HyprMXShowListener
import com.hyprmx.android.sdk.placement.Placement

internal object HyprMxAdListener: HyprMXShowListener {

    private val registry = com.fyber.fairbid.AdapterRegistry2

    override fun onAdDisplayError(placement: Placement, hyprMXError: HyprMXErrors) {
        val cachedHyprAd = registry.cache[placement.name]
        if (cachedHyprAd != null) {
            // A non-null result from remove means the show was still active; the error is then
            // reported as INTERNAL_ERROR carrying the HyprMX error text.
            if (cachedHyprAd.adsCache.getActiveAds().remove(placement.name) != null) {
                cachedHyprAd.adDisplay.displayEventStream.sendEvent(
                    DisplayResult(
                        DisplayResult.Error(
                            DisplayResult.ErrorType.INTERNAL_ERROR,
                            hyprMXError.toString(),
                            null
                        )
                    )
                )
            }
        }
    }

    /**
     * Impressions are not forwarded; success is reported from onAdStarted instead.
     */
    override fun onAdImpression(placement: Placement) {
    }

    override fun onAdClosed(placement: Placement, rewarded: Boolean) {
        val cachedHyprAd = registry.cache[placement.name]
        if (cachedHyprAd != null) {
            if (cachedHyprAd.adsCache.getActiveAds().remove(placement.name) != null) {
                cachedHyprAd.adDisplay.closeListener.set(true)
            }
        }
    }

    override fun onAdStarted(placement: Placement) {
        val cachedHyprAd = registry.cache[placement.name]
        if (cachedHyprAd != null) {
            // This only checks membership, so the later close or error callback can still find and
            // remove the entry.
            if (cachedHyprAd.adsCache.getActiveAds()[placement.name] != null) {
                cachedHyprAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
            }
        }
    }

}
