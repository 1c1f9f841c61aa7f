/*
 * Completes a future with the outcome of a banner request, bundling the display result, the
 * fallback controller and the AdDisplay into one PlacementShowResult that the banner view reads on
 * its next time interval.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger

internal class BannerRequestResultListener(private val future: SettableFuture<PlacementShowResult>) : DisplayResultListener {

    override fun onRequestFinished(
        displayResult: DisplayResult,
        placementShow: ShowFallbackController,
        adDisplay: AdDisplay
    ) {
        Logger.debug("BannerView - Banner request finished. Setting its result to be used on the next time interval")
        future.set(PlacementShowResult(displayResult, placementShow, adDisplay))
    }
}
