/*
 * Builds Google Mobile Ads requests and starts rewarded and interstitial loads for the shared base
 * loader. A request made by createRequest is passed unchanged into either load method, and results
 * come back only through the load callback that the caller supplies.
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
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

internal object AdMobRequestLoader : BaseAdLoader<AdRequest, RewardedAdLoadCallback, InterstitialAdLoadCallback>() {

    override fun createRequest(extras: Bundle, adString: String?): AdRequest =
        AdRequest.Builder().apply {
            setRequestAgent("FyberFairBid_3.54.0")

            // An empty bundle is skipped, so AdMobAdapter receives network extras only when at
            // least one key is set.
            if (extras.size() > 0) {
                addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                Logger.debug("AdMobApiWrapper - Google ads extras appended by: $extras")
            }

            // Null and empty ad strings are both skipped, so only a non-empty string reaches
            // setAdString.
            if (adString?.isNotEmpty() == true) {
                setAdString(adString)
            }

        }.build()


    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        adRequest: AdRequest,
        loadCallback: RewardedAdLoadCallback
    ) {
        RewardedAd.load(context, adUnitId, adRequest, loadCallback)
    }

    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        adRequest: AdRequest,
        loadCallback: InterstitialAdLoadCallback
    ) {
        InterstitialAd.load(context, adUnitId, adRequest, loadCallback)
    }

}
