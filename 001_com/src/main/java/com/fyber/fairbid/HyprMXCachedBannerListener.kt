/*
 * Bridges a HyprMX banner's load and interaction callbacks to a cached banner ad. A successful
 * load completes the ad's fetch future with the ad itself. A failed load removes the placement's
 * in-flight fetch entry and completes the future with a failure. Clicks go to the ad's click
 * stream, while close, impression, leave and open are only logged or ignored.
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

internal class HyprMXCachedBannerListener(
    private val cachedAd: HyprMXCachedBannerAd,
    private val placement: Placement
) : HyprMXBannerListener, HyprMXLoadAdListener {

    override fun onAdClosed(hyprMXBannerView: HyprMXBannerView) {
        Logger.debug("HyprMXCachedBannerAd - onClose() triggered")
    }

    override fun onAdImpression(hyprMXBannerView: HyprMXBannerView) {
        Logger.debug("HyprMXCachedBannerAd - onImpression() triggered")
    }

    override fun onAdClicked(hyprMXBannerView: HyprMXBannerView) {
        Logger.debug("HyprMXCachedBannerAd - onClick() triggered")
        cachedAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdLeftApplication(hyprMXBannerView: HyprMXBannerView) {
    }

    override fun onAdOpened(hyprMXBannerView: HyprMXBannerView) {
    }

    override fun onAdLoaded(isSuccess: Boolean) {
        if (isSuccess) {
            Logger.debug("HyprMXCachedBannerAd - onLoad() triggered")
            cachedAd.fetchFuture.set(DisplayableFetchResult(cachedAd))
        } else {
            // The load callback gives only a boolean, so every failed load is reported as no fill.
            val hyprError = HyprMXErrors.NO_FILL
            Logger.debug("HyprMXCachedBannerAd - onFetchError() triggered")
            // The in-flight entry is keyed by placement name, and only the failure path removes it
            // here.
            HyprMXAdsCache.banners.remove(placement.name)
            val error = FetchFailure(
                HyprMXErrorMapper.toRequestFailure(hyprError),
                hyprError.toString()
            )
            cachedAd.fetchFuture.set(DisplayableFetchResult(error))
        }
    }
}
