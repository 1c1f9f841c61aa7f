/*
 * Holds one Amazon banner together with its bid price. show sends either a displayable banner or
 * an internal error through the display event stream. The ad counts as available exactly when an
 * ad view is present.
 */
package com.fyber.fairbid

import com.amazon.device.ads.DTBAdView
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.utils.ScreenUtils

class AmazonCachedBannerAd(
    val rawPrice: Double,
    val dtbAdView: DTBAdView?,
    val width: Int,
    val height: Int,
    val screenUtils: ScreenUtils,
    val adDisplay: AdDisplay
) : PricedCachedAd {

    /**
     * Computed once, on the first getScaledPrice() call; e.g. a raw price of 2500.0 gives 2.5.
     */
    private val convertedPrice: Double by lazy { convertPrice() }

    override fun getPrice(): Double = rawPrice

    override fun getScaledPrice(): Double = convertedPrice

    override fun show(): AdDisplay {
        Logger.debug("AmazonCachedBannerAd - show() called")

        if (dtbAdView != null) {
            val adDisplayable = AmazonBannerDisplay(dtbAdView, width, height, screenUtils)

            adDisplay.displayEventStream.sendEvent(
                DisplayResult(adDisplayable)
            )
        } else {
            // With no ad view, the caller still gets the same AdDisplay back, but it carries an
            // INTERNAL_ERROR event instead of a banner.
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

        return adDisplay
    }

    override fun isAvailable(): Boolean {
        return dtbAdView != null
    }

    /**
     * Converts the raw price received from the adapter by dividing it by 1000.
     */
    private fun convertPrice(): Double = rawPrice / 1000
}
