/*
 * The outcome of one placement request as the rest of the SDK reads it: the placement, the kind of
 * ad unit that answered, when the result was made, the price it is valued at, the winning network
 * result and whether its fetch succeeded.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.sdk.placements.Placement

interface PlacementRequestResult {
    val placement: Placement

    val adUnitType: Int

    val timestampMs: Long

    val timestampMillis: Long
        get() = timestampMs

    /** The price the fill is valued at, which also decides when it expires. */
    val fallbackPricing: AuctionData

    val networkResult: NetworkResult?

    val isFetchSuccessful: Boolean
}
