/*
 * Sends every log level to Android logcat under one shared tag, mapping debug, warning and error
 * to Log.d, Log.w and Log.e.
 */
package com.fyber.fairbid

import android.util.Log

internal object LogcatLogger : LogSink {

    private const val TAG = "DT"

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
