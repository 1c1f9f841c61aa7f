/*
 * An extension that copies banner refresh settings and the mediation session id onto a request,
 * using its placement and the mediation config. It returns the same request so calls can be
 * chained.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.PlacementsHandler

internal fun MediationRequest.configure(
    config: MediationConfig,
    placementsHandler: PlacementsHandler
): MediationRequest {
    val placement = placementsHandler.getPlacementForId(placementId)

    if (placement.adType == Constants.AdType.BANNER) {
        bannerRefreshInterval = placement.defaultAdUnit.refreshInterval
        if (config.isLoaded)
            // Uses 3 when refresh_no_fill_limit is absent; the Number cast accepts any numeric
            // option type.
            bannerRefreshLimit =
                (config.sdkConfiguration.getOptions().get("refresh_no_fill_limit", 3) as Number).toInt()
    }

    if (config.isLoaded) {
        // The session id is set only once the config is loaded; a missing key sets it to null.
        mediationSessionId = config.exchangeData["mediation_session_id"] as String?
    }

    return this
}
