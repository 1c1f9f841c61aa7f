/*
 * Routes each log message to a sink chosen on every call: the console once FairBid has started,
 * otherwise the Offer Wall logger if the Offer Wall has started, otherwise Logcat.
 */
package com.fyber.fairbid

import com.fyber.FairBid
import com.fyber.fairbid.ads.OfferWall

internal object LogRouter: LogSink {

    override fun debug(message: String) {
        sink().debug(message)
    }

    override fun warning(message: String) {
        sink().warning(message)
    }

    override fun error(message: String) {
        sink().error(message)
    }

    private fun sink(): LogSink =
        when {
            FairBid.hasStarted() -> ConsoleLogSink
            OfferWall.isStarted() -> OfferWallLogger
            else -> LogcatLogger
        }
}
