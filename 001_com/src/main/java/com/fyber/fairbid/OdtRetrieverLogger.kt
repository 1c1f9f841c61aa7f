/*
 * Logs id-retrieval messages to logcat under the "RealOdtRetriever" tag when debug logging is on,
 * and forwards failures to the owning retriever.
 */
package com.fyber.fairbid

import android.util.Log

internal class OdtRetrieverLogger(val owner: OdtRetriever) {

    fun logDebug(msg: String) {
        if (OdtLogger.debugEnabled) {
            Log.d("RealOdtRetriever", msg)
        }
    }

    fun onOdtRequestFailed(odtError: DtidResultCode) {
        val msg = odtError.toString() + ": " + odtError.description
        if (OdtLogger.debugEnabled) {
            Log.d("RealOdtRetriever", msg)
        }
        // The owner is notified whether or not debug logging is enabled.
        owner.notifyError(odtError)
    }
}
