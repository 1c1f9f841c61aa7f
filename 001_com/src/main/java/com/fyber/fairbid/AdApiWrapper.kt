/*
 * The Google Mobile Ads calls a Google-based adapter makes through its googleSdk: it starts the
 * SDK, and each subclass (AdMob, Ad Manager) builds its own request type and starts interstitial
 * and rewarded loads with it.
 */
package com.fyber.fairbid

import android.content.Context
import android.os.Bundle
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds

abstract class AdApiWrapper {

    /**
     * Starts the SDK; onStarted runs once the SDK reports its initialization complete.
     */
    fun getInternalStartedObservable(context: Context, onStarted: () -> Unit) {
        MobileAds.initialize(context) { onStarted() }
    }

    abstract fun buildRequest(baseBundle: Bundle, markup: String?): AdRequest

    abstract fun loadInterstitialAd(context: Context, node: String, adRequest: AdRequest, listener: Any)

    abstract fun loadRewarded(
        context: Context,
        adUnitId: String,
        request: AdRequest,
        loadCallback: GoogleRewardedFetchListener
    )
}
