/*
 * Bridges myTarget banner view callbacks to a fetch future and the cached ad's display streams. A
 * load completes the future with the cached banner. A no-ad callback destroys the banner view and
 * completes the future with a NO_FILL failure carrying the network's error message. A click sends
 * true on the click stream, while shows are only logged.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.my.target.ads.MyTargetView
import com.my.target.common.models.IAdLoadingError

internal class MyTargetBannerListener(
    private val bannerAd: MyTargetCachedBannerAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>,
) : MyTargetView.MyTargetViewListener {
    override fun onLoad(banner: MyTargetView) {
        Logger.debug("MyTargetCachedBannerAd - onLoad() triggered")

        fetchResult.set(DisplayableFetchResult(bannerAd))
    }

    override fun onNoAd(error: IAdLoadingError, banner: MyTargetView) {
        Logger.debug("MyTargetCachedBannerAd - onError() triggered - ${error.message}.")

        // The view is destroyed before the failure is set, so the cached ad is not usable after a
        // no-fill.
        bannerAd.bannerView.value.destroy()
        fetchResult.set(DisplayableFetchResult(FetchFailure(RequestFailure.NO_FILL, error.message)))
    }

    override fun onShow(banner: MyTargetView) {
        Logger.debug("MyTargetCachedBannerAd - onImpression() triggered")
    }

    override fun onClick(banner: MyTargetView) {
        Logger.debug("MyTargetCachedBannerAd - onClick() triggered")
        bannerAd.adDisplay.clickEventStream.sendEvent(true)
    }
}
