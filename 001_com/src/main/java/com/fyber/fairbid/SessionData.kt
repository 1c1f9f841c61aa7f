/*
 * The DataHolder of the SDK session: the init timestamp arrives with the server's answer to the
 * start event (StartEventResponseHandler subclasses store it); until then events fall back to the
 * local time of the first event. It also carries the session's tracking id providers.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Utils

class SessionData(
    val trackingIds: InstallIdProvider,
    val offerWallTrackingIds: OfferWallTrackingIds
) : DataHolder {

    @Volatile
    var initTimestamp: Long = -1L

    override val sdkInitTimestamp: Long
        get() = initTimestamp

    override val isSoomlaDetected: Boolean by lazy { Utils.classExists(SOOMLA_CLASS) }

    val initData = InitData()

    class InitData {
        /**
         * Taken when first read, that is when the first event of the session is built.
         */
        val initTimestamp: Lazy<Long> = lazy { System.currentTimeMillis() }
    }

    companion object {
        private const val SOOMLA_CLASS = "com.soomla.traceback.SoomlaTraceback"
    }
}

/**
 * The names under which the auction, the start recorder and the offer wall session tracker know
 * the session data.
 */
typealias AnalyticsDataHolder = SessionData
typealias DataHolderImpl = SessionData
typealias SessionDataHolder = SessionData
