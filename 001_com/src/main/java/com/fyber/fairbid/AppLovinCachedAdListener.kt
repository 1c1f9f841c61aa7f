/*
 * Forwards AppLovin load, display and click callbacks to the interstitial adapter it wraps. A
 * received ad is stored on the adapter, and the fetch future is then completed with the adapter. A
 * load failure completes the future with a mapped FetchFailure. Click, display and hide events go
 * to the adapter's display signals.
 */
package com.fyber.fairbid

import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal class AppLovinCachedAdListener(
    private val cachedAd: AppLovinInterstitialAdapter
) : AppLovinAdClickListener,
    AppLovinAdDisplayListener,
    AppLovinAdLoadListener {

    override fun adClicked(ad: AppLovinAd) {
        cachedAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun adDisplayed(ad: AppLovinAd) {
        cachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun adHidden(ad: AppLovinAd) {
        // Hiding the ad counts as closing it, which sets the adapter's one-shot close listener.
        cachedAd.adDisplay.closeListener.set(true)
    }

    override fun adReceived(ad: AppLovinAd) {
        // The ad is stored before the future completes, so code waiting on the fetch finds the ad
        // already in place.
        cachedAd.ad = ad
        cachedAd.fetchFuture.set(DisplayableFetchResult(cachedAd))
    }

    /**
     * The integer code is mapped by AppLovinErrorMapper, and the message is always the same fixed
     * text, whatever the code.
     */
    override fun failedToReceiveAd(errorCode: Int) {
        cachedAd.fetchFuture.set(
            DisplayableFetchResult(
                FetchFailure(
                    AppLovinErrorMapper.map(errorCode),
                    "No ads available from Applovin"
                )
            )
        )
    }
}
