/*
 * Routes status callback messages to Logger, each outcome at its own log level.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger

object SdkLogSink : StatusListener {
    override fun onCancel(message: String) {
        Logger.debug(message)
    }

    override fun onError(message: String) {
        Logger.warn(message)
    }

    override fun onSuccess(message: String) {
        Logger.error(message)
    }
}
