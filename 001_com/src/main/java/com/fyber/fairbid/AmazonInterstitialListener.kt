/*
 * The Amazon interstitial callbacks of an AmazonInterstitialAdapter, handled as
 * AmazonInterstitialAdListener maps them.
 */
package com.fyber.fairbid

internal class AmazonInterstitialListener(adAdapter: AmazonInterstitialAdapter) :
    AmazonInterstitialAdListener(adAdapter)
