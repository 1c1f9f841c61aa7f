/*
 * Builds Ad Manager requests and loads interstitial and rewarded ads through the Google Mobile Ads
 * SDK, filling in the AdApiWrapper hooks for that request type.
 */
package com.fyber.fairbid

import android.content.Context
import android.os.Bundle
import com.fyber.fairbid.internal.Logger
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd

object GamApiWrapper : AdApiWrapper() {

    @SuppressWarnings("DeprecatedCall")
    override fun buildRequest(bundle: Bundle, adUnitId: String?): AdRequest {
        // Every request carries a fixed request agent. The extras bundle is attached for
        // AdMobAdapter only when it is non-empty, so an empty bundle adds no network extras.
        // adUnitId is not read here.
        val adManagerAdRequestBuilder = AdManagerAdRequest.Builder().run {

            setRequestAgent("FyberFairBid_3.68.1")
            if (bundle.size() > 0) {
                addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)
                Logger.debug("GAMApiWrapper - Google ads extras appended by: $bundle")
            }
            build()
        }

        return adManagerAdRequestBuilder
    }

    override fun loadInterstitialAd(context: Context, adUnitId: String, request: AdRequest, loadCallback: Any) {
        // The request is cast to AdManagerAdRequest and the callback to the Ad Manager
        // interstitial callback. Passing any other request or callback type throws
        // ClassCastException.
        AdManagerInterstitialAd.load(context, adUnitId, (request as AdManagerAdRequest), (loadCallback as AdManagerInterstitialAdLoadCallback))
    }

    override fun loadRewarded(context: Context, adUnitId: String, request: AdRequest, loadCallback: GoogleRewardedFetchListener) {
        // Needs a request built as an AdManagerAdRequest, such as one from buildRequest; any other
        // request type fails the cast.
        RewardedAd.load(context, adUnitId, (request as AdManagerAdRequest), loadCallback)
    }
}
