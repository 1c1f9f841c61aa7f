/*
 * Receives HyprMX load and banner callbacks for one cached banner and forwards them to
 * HyprMxCachedBannerAd. A successful load completes its fetchFuture with the ad. A failed load
 * removes the placement from HyprMXPlacementCache and completes the future with a FetchFailure.
 * Clicks go to the click stream, while impressions and closes are only logged.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.hyprmx.android.sdk.banner.HyprMXBannerListener
import com.hyprmx.android.sdk.banner.HyprMXBannerView
import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.placement.HyprMXLoadAdListener
import com.hyprmx.android.sdk.placement.Placement

class HyprMXCachedBannerListener(
    private val cachedAd: HyprMxCachedBannerAd,
    private val placement: Placement
) : HyprMXBannerListener, HyprMXLoadAdListener {
    override fun onAdLoaded(wasSuccessful: Boolean) {
        if (wasSuccessful) {
            Logger.debug("HyprMXCachedBannerAd - onLoad() triggered")
            cachedAd.fetchFuture.set(DisplayableFetchResult(cachedAd))
        } else {
            // An unsuccessful load is always reported as NO_FILL.
            onFetchError(HyprMXErrors.NO_FILL)
        }
    }

    private fun onFetchError(error: HyprMXErrors) {
        Logger.debug("HyprMXCachedBannerAd - onFetchError() triggered")

        // Removes the failed placement from the cache under its name.
        HyprMXPlacementCache.cache.remove(placement.name)

        // Sets the future with a failure result rather than an exception, so listeners receive it
        // as a normal value.
        cachedAd.fetchFuture.set(
            DisplayableFetchResult(
                FetchFailure(error.toRequestFailure(), error.toString())
            )
        )
    }

    override fun onAdOpened(view: HyprMXBannerView) {
        // no op
    }

    override fun onAdImpression(view: HyprMXBannerView) {
        Logger.debug("HyprMXCachedBannerAd - onImpression() triggered")
    }

    override fun onAdClosed(view: HyprMXBannerView) {
        Logger.debug("HyprMXCachedBannerAd - onClose() triggered")
    }

    override fun onAdClicked(view: HyprMXBannerView) {
        Logger.debug("HyprMXCachedBannerAd - onClick() triggered")

        cachedAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdLeftApplication(view: HyprMXBannerView) {
        // no op
    }
}
