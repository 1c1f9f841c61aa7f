/*
 * The impression data of a shown ad, built from its show event: from the network result the
 * fallback controller shows, priced at that result's price, or the unavailable data of the
 * placement type when nothing was shown. A non-billable impression is reported without a price.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.sdk.session.UserSessionTracker

internal object AdShowResultFactory {
    @JvmStatic
    fun createImpressionData(
        showEvent: AdShowRequest,
        userSessionTracker: UserSessionTracker,
        billable: Boolean
    ): ImpressionData {
        val result = showEvent.placementShow.currentResult
            ?: return ImpressionDataUnavailable.create(showEvent.adType.placementType)
        return ImpressionDataFactory.createImpressionData(
            result,
            if (billable) result.pricingValue else 0.0,
            userSessionTracker
        )
    }

    @JvmStatic
    fun create(showEvent: AdShowRequest, userSessionTracker: UserSessionTracker, billable: Boolean): ImpressionData =
        createImpressionData(showEvent, userSessionTracker, billable)
}
