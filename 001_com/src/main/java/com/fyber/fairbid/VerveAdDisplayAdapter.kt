/*
 * Builds a HyBidCachedRewardedAd for the zone, with null as its fourth argument and a freshly
 * built default AdDisplay.
 */
package com.fyber.fairbid

import android.content.Context

import com.fyber.fairbid.common.lifecycle.AdDisplay

internal class VerveAdDisplayAdapter(
    verveSdkApiWrapper: VerveSdkApiWrapper,
    context: Context,
    zoneId: String
) : HyBidCachedRewardedAd(
    verveSdkApiWrapper,
    context,
    zoneId,
    null,
    AdDisplay.newBuilder().build()
)
