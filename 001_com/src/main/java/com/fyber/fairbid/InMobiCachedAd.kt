/*
 * The InMobi cached interstitial the InMobi adapter loads and its listener reports to.
 */
package com.fyber.fairbid

internal typealias InMobiCachedAd = InMobiCachedInterstitialAd
