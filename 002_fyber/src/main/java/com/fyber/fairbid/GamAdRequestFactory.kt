/*
 * Supplies Google Ad Manager requests and loaders to BaseAdLoader. createRequest builds a request
 * tagged with a request agent and optional AdMob extras, and the load methods hand that request to
 * the Ad Manager interstitial or rewarded loader. Requests passed to the loaders must be
 * AdManagerAdRequest instances, as the ones built here are, because both loaders cast to that
 * type.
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
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * Builds Google Ad Manager requests and loads interstitial and rewarded ads with them.
 */
object GamAdRequestFactory : BaseAdLoader() {

    /**
     * A getter rather than a stored builder, so each access yields a new builder and extras from
     * one request never carry into the next.
     */
    private val adRequestBuilder: AdManagerAdRequest.Builder
        get() = AdManagerAdRequest.Builder().apply {
            setRequestAgent("FyberFairBid_3.54.0")
        }

    override fun createRequest(bundle: Bundle, adUnitId: String?): AdRequest =
        adRequestBuilder.apply {
            // An empty bundle adds no extras, so the request carries only the request agent.
            if (bundle.size() > 0) {
                addNetworkExtrasBundle(
                    AdMobAdapter::class.java,
                    bundle
                )
                Logger.debug("GAMApiWrapper - Google ads extras appended by: $bundle")
            }
        }.build()

    /**
     * loadCallback is typed Any and cast to the Ad Manager interstitial callback; any other
     * callback type throws ClassCastException.
     */
    override fun loadInterstitialAd(
        context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: Any
    ) = AdManagerInterstitialAd.load(
        context, adUnitId, adRequest as AdManagerAdRequest, loadCallback as AdManagerInterstitialAdLoadCallback
    )

    override fun loadRewardedAd(
        context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: RewardedAdLoadCallback
    ) = RewardedAd.load(context, adUnitId, adRequest as AdManagerAdRequest, loadCallback)
}
