/*
 * Creates a HyBid cached interstitial for the given zone that renders a programmatic markup, so it
 * takes no app token.
 */
package com.fyber.fairbid

import android.content.Context

internal class HyBidPmnInterstitialAd(
    verveSDKAPIWrapper: VerveSdkApiWrapper,
    context: Context,
    zoneId: String
) : HyBidCachedInterstitialAd(
    verveSDKAPIWrapper,
    context,
    zoneId,
    null
)
