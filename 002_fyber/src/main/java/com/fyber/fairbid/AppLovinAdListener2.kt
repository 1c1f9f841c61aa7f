/*
 * AppLovin load, display and click callbacks are routed into one cached interstitial. A successful
 * load completes the cached ad's fetch future with the ad itself. A failed load completes it with
 * a mapped failure. Clicks, displays and hides become events or futures on the cached ad's
 * adDisplay.
 */
package com.fyber.fairbid

import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.sdk.mediation.adapter.applovin.AppLovinAdapter

/**
 * Simple implementation of an [AppLovinAdLoadListener],
 * [AppLovinAdDisplayListener] and [AppLovinAdClickListener]
 */
internal class AppLovinAdListener2(
    private val cachedAd: AppLovinInterstitialCachedAd
) : AppLovinAdClickListener, AppLovinAdDisplayListener, AppLovinAdLoadListener {

    override fun adClicked(appLovinAd: AppLovinAd) {
        cachedAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun adDisplayed(appLovinAd: AppLovinAd) {
        cachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun adHidden(appLovinAd: AppLovinAd) {
        cachedAd.adDisplay.closeListener.set(true)
    }

    override fun adReceived(appLovinAd: AppLovinAd) {
        with (cachedAd) {
            // The received ad is stored before the future completes, so whoever consumes the fetch
            // result finds the ad already attached.
            this.ad = appLovinAd
            fetchFuture.set(DisplayableFetchResult(this))
        }
    }

    /**
     * The numeric AppLovin error code is translated by the adapter's ErrorMapper, and the future
     * receives a FetchFailure instead of the cached ad.
     */
    override fun failedToReceiveAd(errorCode: Int) {
        cachedAd.fetchFuture.set(
            DisplayableFetchResult(
                FetchFailure(
                    AppLovinAdapter.ErrorMapper.fromErrorCode(errorCode),
                    "No ads available from Applovin"
                )
            )
        )
    }
}
