/*
 * Wraps an already loaded Amazon banner view so it can be shown later. Showing builds a display
 * object from the view, the stored size and the screen utilities, then reports the outcome on the
 * shared ad display's event stream.
 */
package com.fyber.fairbid

import com.amazon.device.ads.DTBAdView
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.utils.ScreenUtils

internal class AmazonCachedBannerAd(
    override val durationMillis: Double,
    override val bannerView: DTBAdView?,
    private val width: Int,
    private val height: Int,
    private val screenUtils: ScreenUtils,
    private val adDisplay: AdDisplay
) : BannerCachedAd<DTBAdView> {

    /**
     * The value is computed once, on first read, with Double division, so 2500.0 ms gives 2.5
     * seconds and nothing is truncated.
     */
    private val durationSecondsLazy = lazy { durationMillis / 1000 }
    override val durationSeconds get() = durationSecondsLazy.value

    override val isAvailable: Boolean
        get() = bannerView != null

    override fun show(): AdDisplay {
        Logger.debug("AmazonCachedBannerAd - show() called")
        // A null bannerView leaves bannerImpl null, which sends the "no banner" internal error
        // below instead of a display result.
        val bannerImpl = bannerView?.run {
            AmazonBannerDisplay(this, width, height, screenUtils)
        }
        if (bannerImpl != null) {
            adDisplay.displayEventStream.sendEvent(DisplayResult(bannerImpl))
        } else {
            adDisplay.displayEventStream.sendEvent(
                DisplayResult(
                    DisplayResult.Error(
                        DisplayResult.ErrorType.INTERNAL_ERROR,
                        "There's no banner to be shown",
                        RequestFailure.INTERNAL
                    )
                )
            )
        }
        // The same adDisplay is returned in both branches, with its event already sent, so callers
        // read the outcome from it.
        return adDisplay
    }
}
