/*
 * Creates a HyBid cached interstitial for the given zone, loaded with the app token when the
 * configuration has one.
 */
package com.fyber.fairbid

import android.content.Context

internal class HyBidInterstitialAd(
    verveSDKAPIWrapper: VerveSdkApiWrapper,
    context: Context,
    zoneId: String,
    appToken: String?
) : HyBidCachedInterstitialAd(
    verveSDKAPIWrapper,
    context,
    zoneId,
    appToken
)
