/*
 * Fills a MediationRequest from its placement and the mediation config, returning the same
 * request so calls can be chained. For banner placements it copies the default ad unit's
 * refresh interval and, once the config is loaded, the no-fill refresh limit. For any placement it
 * copies the mediation session id when the config is loaded.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.IPlacementsHandler

object MediationRequestUtils {
    @JvmStatic
    fun applyPlacementSettings(
        request: MediationRequest,
        config: MediationConfig,
        placementsHandler: IPlacementsHandler,
    ): MediationRequest = request.apply {
        placementsHandler.getPlacementForId(placementId).let {
            if (it.adType == Constants.AdType.BANNER) {
                bannerRefreshInterval = it.defaultAdUnit.refreshInterval
                if (config.isLoaded) {
                    // Reads "refresh_no_fill_limit" with 3 passed as the default.
                    bannerRefreshLimit = config.sdkConfiguration.settings
                        .get("refresh_no_fill_limit", 3)
                }
            }
        }

        if (config.isLoaded) {
            // The cast is nullable, so a missing key leaves mediationSessionId null.
            mediationSessionId = config.exchangeData["mediation_session_id"] as String?
        }
    }
}
