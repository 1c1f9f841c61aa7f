/*
 * Holds a fetched AppLovin interstitial. When shown, it creates a new interstitial view, wires the
 * click and display callbacks to adListener, renders whatever is stored in ad, and returns the
 * shared adDisplay.
 */
package com.fyber.fairbid

import android.content.Context
import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinSdk
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal class AppLovinInterstitialCachedAd(
    val instanceId: String,
    val context: Context,
    val applovinSdk: AppLovinSdk,
    val fetchFuture: SettableFuture<DisplayableFetchResult>,
    val adDisplay: AdDisplay
) : BaseCachedAd() {

    /**
     * Built with this cached ad so its callbacks can reach it; show registers the same instance
     * for both click and display events.
     */
    val adListener = AppLovinAdListener2(this)

    var ad: AppLovinAd? = null

    /**
     * Availability is reported as true whatever ad currently holds.
     */
    override fun isAvailable(): Boolean {
        return true
    }

    override fun show(): AdDisplay {
        com.applovin.adview.AppLovinInterstitialAd.create(applovinSdk, context).apply {
            setAdClickListener(adListener)
            setAdDisplayListener(adListener)
            showAndRender(ad)
        }
        return adDisplay
    }
}
