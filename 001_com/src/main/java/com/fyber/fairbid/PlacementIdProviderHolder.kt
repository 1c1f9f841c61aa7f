/*
 * Holds one FetchCacheKeyPlacementIdProvider so it can travel as a single value.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.abstr.FetchCacheKeyPlacementIdProvider

class PlacementIdProviderHolder(val placementIdProvider: FetchCacheKeyPlacementIdProvider)
