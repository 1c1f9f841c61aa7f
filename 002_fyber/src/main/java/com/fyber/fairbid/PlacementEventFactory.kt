/*
 * Checks that an ad type is present, then delegates to the analytics reporter's withAutoRequesting
 * with the event, state and the request's placement ID.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.request.MediationRequest
import kotlin.jvm.internal.Intrinsics

internal object PlacementEventFactory {

    /**
     * adType and expression are used only for the null check, which runs first, so a null adType
     * throws before the reporter is called.
     */
    @JvmStatic
    fun buildPlacementEvent(
        adType: Constants.AdType?,
        expression: String,
        mediationRequest: MediationRequest,
        analyticsReporter: WaterfallAnalyticsReporter,
        event: AnalyticsEvent,
        state: Constants.AdType
    ): AnalyticsEvent {
        // Throws a NullPointerException naming the given expression when the ad type is null
        Intrinsics.checkNotNullExpressionValue(adType, expression)
        return analyticsReporter.withAutoRequesting(
            event = event,
            state = state,
            placementId = mediationRequest.placementId
        )
    }
}
