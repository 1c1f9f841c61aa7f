/*
 * Routes debug, warning and error messages to FyberLogger under the fixed tag OfferWall SDK.
 */
package com.fyber.fairbid

import com.fyber.utils.FyberLogger

object OfferWallLogger : LogSink {
    override fun debug(message: String) {
        FyberLogger.d("OfferWall SDK", message)
    }

    override fun warning(message: String) {
        FyberLogger.w("OfferWall SDK", message)
    }

    override fun error(message: String) {
        FyberLogger.e("OfferWall SDK", message)
    }
}
