/*
 * Sends each status message to a single sink, chosen again on every call. SdkLogSink is used once
 * FairBid has started, otherwise OfferWallLogger once OfferWall has started, otherwise
 * ConsoleLogger. FairBid wins when both have started.
 */
package com.fyber.fairbid

import com.fyber.FairBid
import com.fyber.fairbid.ads.OfferWall

internal object LogRouter : StatusListener {

    override fun onCancel(message: String) {
        when {
            FairBid.hasStarted() -> SdkLogSink
            OfferWall.isStarted() -> OfferWallLogger
            else -> ConsoleLogger
        }.onCancel(message)
    }

    override fun onError(message: String) {
        when {
            FairBid.hasStarted() -> SdkLogSink
            OfferWall.isStarted() -> OfferWallLogger
            else -> ConsoleLogger
        }.onError(message)
    }

    override fun onSuccess(message: String) {
        when {
            FairBid.hasStarted() -> SdkLogSink
            OfferWall.isStarted() -> OfferWallLogger
            else -> ConsoleLogger
        }.onSuccess(message)
    }

}
