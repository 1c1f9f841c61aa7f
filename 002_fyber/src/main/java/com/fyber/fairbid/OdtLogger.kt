/*
 * Forwards callback strings to Logcat under the RealOdtRetriever tag, but only when the "odt" tag
 * allows verbose logging; that check is read once at initialisation.
 */
package com.fyber.fairbid

import android.util.Log

internal object OdtLogger : StringCallback {

    val debugEnabled: Boolean = Log.isLoggable("odt", Log.VERBOSE)

    override fun onValue(msg: String) {
        if (debugEnabled) {
            Log.d("RealOdtRetriever", msg)
        }
    }
}
