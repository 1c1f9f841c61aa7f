/*
 * The sink once FairBid has started: the same logcat output as LogcatLogger, under the SDK's
 * own tag.
 */
package com.fyber.fairbid

import android.util.Log

internal object ConsoleLogSink : LogSink {
    private const val TAG = "FairBid"

    override fun debug(message: String) {
        Log.d(TAG, message)
    }

    override fun warning(message: String) {
        Log.w(TAG, message)
    }

    override fun error(message: String) {
        Log.e(TAG, message)
    }
}
