/*
 * One network instance of a placement's ad unit as the Test Suite network screen lists it: the
 * network and instance, the ad type, the placement and ad unit it comes from, its waterfall
 * priority, its instance configuration, whether it is a bidding instance and whether its adapter
 * instance may be shared between placements. Instances are equal when all their fields are, so the
 * screen can look them up in lists and caches.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.sdk.placements.Placement

data class AdPlacement(
    val name: String,
    val instanceId: String,
    val adType: Constants.AdType,
    val placement: Placement,
    val adUnit: AdUnitConfig,
    val priority: Int,
    val data: Map<String, *>,
    val isBidding: Boolean,
    val isSharedInstance: Boolean
)
