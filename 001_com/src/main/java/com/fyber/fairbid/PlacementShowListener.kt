/*
 * Routes HyprMX show callbacks to the cached ad keyed by placement name, turning them into display
 * events or a close signal. onAdStarted keeps the cache entry, while a close or a display error
 * removes it, so later callbacks for that placement find nothing and return.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.placement.HyprMXShowListener
import com.hyprmx.android.sdk.placement.Placement

object PlacementShowListener : HyprMXShowListener {

    override fun onAdStarted(placement: Placement) {
        val ad = AdsCache.adsByPlacement[placement.name] ?: return
        AdsCache.adsByPlacement[placement.name] ?: return
        ad.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onAdImpression(placement: Placement) = Unit

    override fun onAdClosed(placement: Placement, finished: Boolean) {
        val ad = AdsCache.adsByPlacement[placement.name] ?: return
        // If another callback removed the entry first, nothing is reported, so close and error
        // never both fire for one entry.
        AdsCache.adsByPlacement.remove(placement.name) ?: return
        ad.adDisplay.closeListener.set(true)
    }

    override fun onAdDisplayError(placement: Placement, hyprMXError: HyprMXErrors) {
        val ad = AdsCache.adsByPlacement[placement.name] ?: return
        AdsCache.adsByPlacement.remove(placement.name) ?: return
        ad.adDisplay.displayEventStream.sendEvent(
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
