/*
 * Creates a HyBid cached rewarded ad for the given zone, always paired with a freshly built
 * default AdDisplay.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.common.lifecycle.AdDisplay

internal class VerveAdContainer(
    verveSDKAPIWrapper: VerveSdkApiWrapper,
    context: Context,
    zoneId: String,
    adFormat: String?
) : HyBidCachedRewardedAd(
    verveSDKAPIWrapper,
    context,
    zoneId,
    adFormat,
    AdDisplay.newBuilder().build()
)
