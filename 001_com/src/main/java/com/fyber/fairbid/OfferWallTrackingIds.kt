/*
 * Provides the tracking identifiers for an offer wall session. The install id comes from the
 * InstallIdProvider, and the session id comes from the OfferWallSession given at construction.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.OfferWallSession

class OfferWallTrackingIds(
    private val fairBidTrackingIDsUtils: InstallIdProvider,
    offerWallSessionId: OfferWallSession
) : TrackingIdentifiers {
    /**
     * Read once from the session on first use and cached after that, so later session changes are
     * not seen here.
     */
    private val cachedSessionId by lazy { getSessionId(offerWallSessionId) }
    private val sessionTimestamp by lazy { getSessionTimestamp(offerWallSessionId) }

    override fun getSessionId(): String = cachedSessionId
    /**
     * Not cached: the provider is asked again on every call.
     */
    override fun getInstallId(): String = fairBidTrackingIDsUtils.getInstallId()

    companion object {
        private fun getSessionId(offerWallSession: OfferWallSession): String = offerWallSession.getSessionId()
        private fun getSessionTimestamp(offerWallSession: OfferWallSession): Long =
            offerWallSession.sessionIdWithTimestamp.value.second
    }
}
