/*
 * Turns the callbacks of an Ogury banner view into fetch and display signals for one cached banner
 * ad. A load result completes the shared fetch future with either the cached ad or a failure.
 * Impressions and clicks are forwarded to that ad's display object.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.ogury.ad.OguryAdError
import com.ogury.ad.OguryBannerAdView
import com.ogury.ad.OguryBannerAdViewListener

/**
 * The fetch future is completed only from onAdLoaded or onAdError, so a load that never calls back
 * leaves it pending.
 */
internal class OguryCachedBannerAdListener(
    private val fetchResult: SettableFuture<DisplayableFetchResult>,
    private val oguryCachedBannerAd: OguryCachedBannerAd
) : OguryBannerAdViewListener {

    override fun onAdLoaded(ad: OguryBannerAdView) {
        fetchResult.set(DisplayableFetchResult(oguryCachedBannerAd))
    }

    override fun onAdError(
        ad: OguryBannerAdView,
        error: OguryAdError
    ) {
        // No-fill errors are mapped straight to NO_FILL, and every other error goes through
        // toRequestFailure; the error message is kept in both cases.
        fetchResult.set(
            if (OguryErrorMapper.isNoFill(error)) {
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.NO_FILL,
                        error.message
                    )
                )
            } else {
                DisplayableFetchResult(
                    FetchFailure(
                        OguryErrorMapper.toRequestFailure(error),
                        error.message
                    )
                )
            }
        )
        Logger.debug("OguryCachedInterstitialAd - onLoadError")
    }

    override fun onAdImpression(ad: OguryBannerAdView) {
        // Marks the billable impression as done on the ad's display object.
        oguryCachedBannerAd.adDisplay.billableImpressionListener.set(true)
        Logger.debug("OguryCachedInterstitialAd - onBillableImpression() called")
    }

    override fun onAdClicked(ad: OguryBannerAdView) {
        oguryCachedBannerAd.adDisplay.clickEventStream.sendEvent(true)
    }

    /**
     * Closing is not forwarded, so no close signal reaches the display object from this listener.
     */
    override fun onAdClosed(ad: OguryBannerAdView) {}

}
