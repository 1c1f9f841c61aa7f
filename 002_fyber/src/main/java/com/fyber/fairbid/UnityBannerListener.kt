/*
 * Translates Unity banner callbacks for one cached banner into the shared fetch future and the
 * ad's click stream. A load completes the future with the cached ad. A load failure completes it
 * with a RequestFailure mapped from the Unity error code and keeps Unity's message. Leaving the
 * application is only logged.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView

internal class UnityBannerListener(
    private val fetchResult: SettableFuture<DisplayableFetchResult>,
    private val cachedAd: UnityBannerCachedAd
) : BannerView.Listener() {

    override fun onBannerClick(bannerAdView: BannerView) {
        Logger.debug("UnityAdsBannerCachedAd - onClick() triggered")
        cachedAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onBannerFailedToLoad(
        bannerAdView: BannerView,
        errorInfo: BannerErrorInfo
    ) {
        // NATIVE_ERROR and WEBVIEW_ERROR become INTERNAL, NO_FILL becomes NO_FILL, and every other
        // code becomes UNKNOWN.
        val requestFailure = when (errorInfo.errorCode) {
            BannerErrorCode.NATIVE_ERROR, BannerErrorCode.WEBVIEW_ERROR -> RequestFailure.INTERNAL
            BannerErrorCode.NO_FILL -> RequestFailure.NO_FILL
            else -> RequestFailure.UNKNOWN
        }
        fetchResult.set(
            DisplayableFetchResult(FetchFailure(requestFailure, errorInfo.errorMessage))
        )
        Logger.debug("UnityAdsBannerCachedAd - onFetchError() triggered with message \"${errorInfo.errorMessage}\"")
    }

    override fun onBannerLeftApplication(view: BannerView?) {
        Logger.debug("UnityAdsBannerListener - onBannerLeftApplication -> ${view?.placementId}")
    }

    override fun onBannerLoaded(bannerAdView: BannerView) {
        // The future receives the cached ad wrapper, not the BannerView, so callers display
        // through the cached ad.
        fetchResult.set(DisplayableFetchResult(cachedAd))
        Logger.debug("UnityAdsBannerCachedAd - onLoad() triggered")
    }
}
