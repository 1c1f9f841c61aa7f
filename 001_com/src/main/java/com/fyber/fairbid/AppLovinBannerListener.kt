/*
 * Receives AppLovin banner callbacks and forwards them to the owning AppLovinBannerAd. Load
 * results complete its fetchFuture, and clicks go to its adDisplay as a true click event. Display
 * and hide callbacks are ignored.
 */
package com.fyber.fairbid

import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

class AppLovinBannerListener(val cachedAd: AppLovinBannerAd) :
    AppLovinAdLoadListener, AppLovinAdClickListener, AppLovinAdDisplayListener {

    override fun adReceived(appLovinAd: AppLovinAd) {
        // The fetch succeeds with the cached ad itself as the displayable result.
        cachedAd.fetchFuture.set(DisplayableFetchResult(cachedAd))
    }

    /**
     * A failed load both fails the fetch future and sends a REQUEST_ERROR DisplayResult on
     * adDisplay. Both carry the RequestFailure mapped from errorCode.
     */
    override fun failedToReceiveAd(errorCode: Int) {
        cachedAd.fetchFuture.set(
            DisplayableFetchResult(FetchFailure(AppLovinErrorMapper.map(errorCode), "Banner failed to load"))
        )
        val requestFailure: RequestFailure = AppLovinErrorMapper.map(errorCode)
        cachedAd.adDisplay.displayEventStream.sendEvent(
            DisplayResult(
                DisplayResult.Error(DisplayResult.ErrorType.REQUEST_ERROR, requestFailure.toString(), requestFailure)
            )
        )
    }

    override fun adClicked(appLovinAd: AppLovinAd) {
        cachedAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun adDisplayed(appLovinAd: AppLovinAd) {
        // no-op
    }

    override fun adHidden(appLovinAd: AppLovinAd) {
        // no-op
    }

}
