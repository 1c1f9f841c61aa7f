/*
 * What a banner view reports about its own life cycle (hidden, shown again, destroyed). The
 * mediation event reporter is the one implementation; other components that take this type cast
 * it to the reporter for the rest of its reports.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest

interface AnalyticsProvider {
    fun reportBannerHide(request: MediationRequest, showFallbackController: ShowFallbackController?)

    fun reportBannerUnhide(request: MediationRequest, showFallbackController: ShowFallbackController?)

    fun reportAdDestroy(
        mediationRequest: MediationRequest,
        showFallbackController: ShowFallbackController?,
        mediationResult: NetworkModel?
    )
}
