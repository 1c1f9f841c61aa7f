/*
 * Identifies one cached fetch of an adapter: the ad type, the network instance id and, for
 * instances shared between placements, the placement id (null otherwise).
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants

data class FetchInstanceKey(
    val adType: Constants.AdType,
    val networkInstanceId: String,
    val placementId: Int?
)
