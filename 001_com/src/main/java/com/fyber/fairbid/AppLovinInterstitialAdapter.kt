/*
 * Wraps an AppLovin interstitial as a cached ad. The constructor stores the SDK, context and fetch
 * future, and builds one AdDisplay and a listener bound to this adapter. show() then creates a new
 * interstitial dialog, connects that listener for clicks and display events, and renders the
 * stored ad.
 */
package com.fyber.fairbid

import android.content.Context
import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinSdk
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal class AppLovinInterstitialAdapter(
    instanceId: String,
    context: Context,
    applovinSdk: AppLovinSdk,
    fetchFuture: SettableFuture<DisplayableFetchResult>
) : AppLovinCachedAd() {
    val instanceId: String
    val context: Context
    val applovinSdk: AppLovinSdk
    val fetchFuture: SettableFuture<DisplayableFetchResult>

    val adDisplay: AdDisplay
    val listener: AppLovinCachedAdListener

    /**
     * This stays null until it is assigned from outside, and show() passes whatever value it holds
     * to showAndRender.
     */
    var ad: AppLovinAd? = null

    init {
        this.instanceId = instanceId
        this.context = context
        this.applovinSdk = applovinSdk
        this.fetchFuture = fetchFuture
        this.adDisplay = AdDisplay.newBuilder().build()
        this.listener = AppLovinCachedAdListener(this)
    }

    override fun isAvailable(): Boolean {
            return true
        }

    override fun show(): AdDisplay {
        val dialog = AppLovinInterstitialAd.create(this.applovinSdk, this.context)

        dialog.setAdClickListener(this.listener)
        dialog.setAdDisplayListener(this.listener)
        dialog.showAndRender(this.ad)

        // Every call returns the single AdDisplay built in init, so repeated shows report through
        // the same object.
        return this.adDisplay
    }
}
