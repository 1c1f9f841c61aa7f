/*
 * Handles the load, click and display callbacks of an AppLovin banner for one cached banner. A
 * received ad completes the cached ad's fetch future with that cached ad. A failed load completes
 * the future with a failure and also emits a request error on the display event stream. Clicks are
 * sent as true on the click stream, while display and hide are ignored.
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
import com.fyber.fairbid.sdk.mediation.adapter.applovin.AppLovinAdapter

internal class AppLovinAdListener(val cachedAd: AppLovinCachedBannerAd) : AppLovinAdLoadListener, AppLovinAdClickListener,
        AppLovinAdDisplayListener {

    override fun adReceived(ad: AppLovinAd) {
        cachedAd.fetchFuture.set(DisplayableFetchResult(cachedAd))
    }

    override fun failedToReceiveAd(errorCode: Int) {
        cachedAd.fetchFuture.set(DisplayableFetchResult(FetchFailure(
            AppLovinAdapter.fromErrorCode(errorCode),
            "Banner failed to load"
        )))
        // The error code is mapped again for the display error, through the same fromErrorCode
        // call used for the fetch failure.
        val requestFailure: RequestFailure = AppLovinAdapter.fromErrorCode(errorCode)
        cachedAd.adDisplay.displayEventStream.sendEvent(
            DisplayResult(
                DisplayResult.Error(
                    DisplayResult.ErrorType.REQUEST_ERROR,
                    requestFailure.toString(),
                    requestFailure
                )
            )
        )
    }

    override fun adDisplayed(ad: AppLovinAd) { }

    override fun adHidden(ad: AppLovinAd) { }

    override fun adClicked(ad: AppLovinAd) {
        cachedAd.adDisplay.clickEventStream.sendEvent(true)
    }
}
