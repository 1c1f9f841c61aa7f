/*
 * Stores the analytics session id and start time, falling back to the tracking-id helpers when
 * they are unset. A null id uses trackingIdsUtils.sessionId.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.OfferWallTrackingIdUtils
import com.fyber.fairbid.internal.TrackingIdsUtils

internal class SessionTracker(
    val trackingIdsUtils: TrackingIdsUtils,
    val offerWallTrackingIdUtils: OfferWallTrackingIdUtils
) : AnalyticsDataHolder {
    override var sessionId: Long? = null

    override fun getSessionIdOrDefault(): Long =
        sessionId ?: trackingIdsUtils.sessionId.value

    private var sessionStartTime: Long = -1L

    override fun setSessionStartTime(sessionStartTime: Long) {
        this.sessionStartTime = sessionStartTime
    }

    /**
     * Any start time of zero or less, including the initial -1, falls back to the offer wall
     * helper's sessionStartTime.
     */
    override fun getSessionStartTime(): Long = sessionStartTime.takeIf {
        it > 0
    } ?: offerWallTrackingIdUtils.sessionStartTime.value

    /**
     * Evaluated once, on first read, and cached for the lifetime of this tracker.
     */
    override val isEnabled: Boolean by lazy {
        AnalyticsZooKeeper.isAnalyticsEnabledWithDataHolder(wfDataHolder = this)
    }
}
