/*
 * Rewarded ad backed by an AppLovinIncentivizedInterstitial that is assigned from outside through
 * rewardedAd. show plays it only while isAvailable holds, passing the single listener for all four
 * callback roles. Otherwise it emits NOT_READY on its own AdDisplay and logs an error.
 */
package com.fyber.fairbid

import android.content.Context

import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinSdk
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal class AppLovinRewardedCachedAd(
    val instanceId: String,
    private val context: Context,
    val appLovinSdk: AppLovinSdk,
    val fetchFuture: SettableFuture<DisplayableFetchResult>
) : AppLovinCachedAd() {

    val adDisplay: AdDisplay = AdDisplay.newBuilder().build()
    val listener: AppLovinRewardedAdListener = AppLovinRewardedAdListener(this)

    var rewardedAd: AppLovinIncentivizedInterstitial? = null

    override fun show(): AdDisplay {
        if (isAvailable()) {
            rewardedAd?.show(context, listener, listener, listener, listener)
        } else {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
            Logger.error("Ad is not ready")
        }

        return adDisplay
    }

    /**
     * A null rewardedAd counts as unavailable, so show takes the NOT_READY branch.
     */
    override fun isAvailable() = rewardedAd?.isAdReadyToDisplay ?: false
}
