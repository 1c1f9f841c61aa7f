/*
 * Groups the context, analytics data holder, clock, both tracking-id helpers, the user session
 * manager and the auto-request pause signal as read-only properties. The class holds no logic of
 * its own.
 */
package com.fyber.fairbid

import android.content.Context

import com.fyber.fairbid.internal.OfferWallTrackingIdUtils
import com.fyber.fairbid.internal.TrackingIdsUtils
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.sdk.session.UserSessionManager

@Suppress("LongParameterList")
internal class SessionComponentsDelegate(
    val context: Context,
    val dataHolder: AnalyticsDataHolder,
    val clockHelper: Utils.ClockHelper,
    val fairBidTrackingIDsUtils: TrackingIdsUtils,
    val offerWallTrackingIDsUtils: OfferWallTrackingIdUtils,
    val userSessionManager: UserSessionManager,
    val backgroundSignal: AutoRequestPauseSignal
)
