/*
 * Builds AdMob ad requests and starts rewarded and interstitial loads through the Google Mobile
 * Ads SDK, exposing one shared instance. buildRequest tags every request with a fixed request
 * agent. It attaches the extras bundle only when the bundle has entries, and sets an ad string
 * only when one is given and not empty.
 */
package com.fyber.fairbid

import android.content.Context
import android.os.Bundle
import com.fyber.fairbid.internal.Logger
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd

class AdMobApiWrapper : AdApiWrapper() {

    override fun buildRequest(bundle: Bundle, adString: String?): AdRequest {
        return AdRequest.Builder()
            .setRequestAgent("FyberFairBid_3.68.1")
            .apply {
                // An empty bundle adds no network extras and logs nothing.
                if (bundle.size() > 0) {
                    addNetworkExtrasBundle(
                        AdMobAdapter::class.java,
                        bundle
                    )
                    Logger.debug("AdMobApiWrapper - Google ads extras appended by: $bundle")
                }

                var adStringToUse = adString
                // An empty ad string is treated like null, so setAdString only ever receives a
                // non-empty value.
                if (adStringToUse?.isEmpty() == true) {
                    adStringToUse = null
                }

                adStringToUse?.let { setAdString(it) }
            }.build()
    }

    override fun loadRewarded(
        context: Context,
        adUnitId: String,
        adRequest: AdRequest,
        loadCallback: GoogleRewardedFetchListener
    ) {
        RewardedAd.load(context, adUnitId, adRequest, loadCallback)
    }

    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        adRequest: AdRequest,
        loadCallback: Any
    ) {
        // The callback must be an InterstitialAdLoadCallback; any other type throws
        // ClassCastException at this cast.
        InterstitialAd.load(context, adUnitId, adRequest, loadCallback as InterstitialAdLoadCallback)
    }

    companion object {
        @JvmField
        val instance = AdMobApiWrapper()
    }
}
