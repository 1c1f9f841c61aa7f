/*
 * Groups a placement, its ad unit config and network model with a nullable adapter, instance id
 * and ad id.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.sdk.placements.Placement

internal class AdPlacementInfo(
    val placement: Placement,
    val adUnit: AdUnitConfig,
    val networkModel: NetworkModel,
    val networkAdapter: NetworkAdapter?,
    val instanceId: String?,
    val adId: String?
)
