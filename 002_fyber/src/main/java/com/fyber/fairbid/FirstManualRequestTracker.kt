/*
 * Tracks which placements have had their first manual request, so claim returns true at most once
 * per placement id.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement

object FirstManualRequestTracker {
    @JvmField
    val shownPlacementIds = LinkedHashSet<Any>()

    // True only for the first manual (non-auto, non-refresh, non-test-suite) request per placement
    @Synchronized
    fun claim(request: MediationRequest, placement: Placement): Boolean =
        (!request.isTestSuiteRequest
                && placement.defaultAdUnit.isEnabled
                && !request.isAutoRequest
                && !request.isRefresh
                && !shownPlacementIds.contains(placement.id)).also {
            // The check and the insert run under one lock, so concurrent calls for the same
            // placement cannot both get true.
            if (it) shownPlacementIds += placement.id
        }
}
