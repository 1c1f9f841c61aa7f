/*
 * Fully qualified Chartboost ad class names, kept as compile-time string constants.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

const val rewardedClass = "com.chartboost.sdk.ads.Rewarded"

const val interstitialClass = "com.chartboost.sdk.ads.Interstitial"
