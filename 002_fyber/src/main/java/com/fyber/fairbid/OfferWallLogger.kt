package com.fyber.fairbid

import com.fyber.utils.FyberLogger

/**
 * Forwards error, warning and debug messages to the Fyber logger at the matching level under one
 * fixed tag.
 */
internal object OfferWallLogger : LogSink {
    override fun error(message: String) {
        FyberLogger.e("OfferWall SDK", message)
    }

    override fun warning(message: String) {
        FyberLogger.w("OfferWall SDK", message)
    }

    override fun debug(message: String) {
        FyberLogger.d("OfferWall SDK", message)
    }
}
