/*
 * Binds the generic interstitial listener adapter to Amazon interstitial ads, adding no behaviour.
 */
package com.fyber.fairbid

internal class CachedInterstitialAdapter(interstitialAdapter: AmazonInterstitialAd) :
    AdapterInterstitialListener<AmazonInterstitialAd>(interstitialAdapter)
