/*
 * Turns Amazon banner SDK callbacks into results on the adapter's fetch future and into click
 * events on its display, and ignores the other callbacks.
 */
package com.fyber.fairbid

import android.view.View
import com.amazon.device.ads.DTBAdBannerListener
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

/**
 * Forwards Amazon banner callbacks to the banner adapter.
 */
internal class AmazonBannerListener(private val adAdapter: AmazonBannerAdapter) : DTBAdBannerListener {

    override fun onAdLoaded(bannerView: View) {
        Logger.debug("AmazonBannerAdapter - onLoad() triggered")
        // A successful load completes the fetch with a display result built from the adapter's
        // current price, banner view, width, height, screen utilities and display.
        adAdapter.fetchFuture.set(
            DisplayableFetchResult(
                AmazonCachedBannerAd(
                    adAdapter.price,
                    adAdapter.adView,
                    adAdapter.width,
                    adAdapter.height,
                    adAdapter.screenUtils,
                    adAdapter.adDisplay
                )
            )
        )
    }

    override fun onAdFailed(bannerView: View) {
        Logger.debug("AmazonBannerAdapter - onLoadError() triggered")
        // A failed load reports NO_FILL first and only then destroys the adapter's banner view.
        adAdapter.fetchFuture.set(DisplayableFetchResult(FetchFailure.NO_FILL))
        adAdapter.adView?.destroy()
    }

    override fun onAdClicked(bannerView: View) {
        Logger.debug("AmazonBannerAdapter - onClick() triggered")
        // Each click pushes true onto the display's click event stream.
        adAdapter.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onImpressionFired(bannerView: View) {
        // no-op
    }

    override fun onAdLeftApplication(bannerView: View) {
        // no-op
    }

    override fun onAdOpen(bannerView: View) {
        // no-op
    }

    override fun onAdClosed(bannerView: View) {
        // no-op
    }
}
