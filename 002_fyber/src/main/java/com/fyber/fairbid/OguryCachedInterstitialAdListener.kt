/*
 * Reuses the shared Ogury full-screen listener logic for interstitials by passing it the fetch
 * future and cached ad, and also implements the Ogury interstitial listener interface.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.ogury.ed.OguryInterstitialAdListener

internal class OguryCachedInterstitialAdListener(
    fetchResult: SettableFuture<DisplayableFetchResult>,
    cachedInterstitialAd: OguryCachedInterstitialAd
) : OguryFullScreenAdListener<OguryCachedInterstitialAd>(
    fetchResult, cachedInterstitialAd
), OguryInterstitialAdListener
