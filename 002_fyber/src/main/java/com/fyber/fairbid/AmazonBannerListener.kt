/*
 * Bridges Amazon banner callbacks into the owning adapter. A load completes the adapter's fetch
 * future with a cached ad built from the adapter's state. A failure completes it with no fill, and
 * a click is forwarded. The remaining callbacks are ignored.
 */
package com.fyber.fairbid

import android.view.View
import com.amazon.device.ads.DTBAdBannerListener
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal class AmazonBannerListener(
    private val adAdapter: AmazonBannerAdapter
) : DTBAdBannerListener {
    override fun onAdLoaded(bannerView: View) {
        Logger.debug("AmazonBannerAdapter - onLoad() triggered")
        // Completing the future hands the waiting caller a ready ad carrying the adapter's price,
        // view and display helpers. The bannerView argument is not used.
        adAdapter.fetchFuture.set(
            DisplayableFetchResult(
                AmazonBannerCachedAd(
                    adAdapter.price,
                    adAdapter.dtbAdView,
                    adAdapter.contextReference,
                    adAdapter.activityProvider,
                    adAdapter.uiThreadExecutorService,
                    adAdapter.screenUtils
                )
            )
        )
    }

    override fun onAdFailed(bannerView: View) {
        Logger.debug("AmazonBannerAdapter - onLoadError() triggered")
        adAdapter.fetchFuture.set(DisplayableFetchResult(FetchFailure.NO_FILL))
        // The view is destroyed only after the failure result is set, because no cached ad is
        // created to own it.
        adAdapter.dtbAdView.destroy()
    }

    override fun onAdClicked(bannerView: View) {
        adAdapter.onClick()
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

    override fun onImpressionFired(bannerView: View) {
        // no-op
    }

}
