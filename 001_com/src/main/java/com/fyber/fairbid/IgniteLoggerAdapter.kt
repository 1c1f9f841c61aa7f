/*
 * Adapts the Ignite logger interface to an optional OdtRetrieverLogger. All five levels forward to
 * logFormatted with a short level tag. There each message is logged at debug level and looked up
 * in a table of known error messages to report a request failure. It is also checked against one
 * exact text that makes the owner deliver the id to its listeners.
 */
package com.fyber.fairbid

import com.welsavel.ignite.authenticator.logger.ILogger

internal class IgniteLoggerAdapter(private val logger: OdtRetrieverLogger?) : ILogger {
    override fun v(s: String, vararg objects: Any) {
        logFormatted("(v)", s, *objects)
    }

    override fun d(s: String, vararg objects: Any) {
        logFormatted("(d)", s, *objects)
    }

    override fun i(s: String, vararg objects: Any) {
        logFormatted("(i)", s, *objects)
    }

    override fun w(s: String, vararg objects: Any) {
        logFormatted("(w)", s, *objects)
    }

    override fun e(s: String, vararg objects: Any) {
        logFormatted("(e)", s, *objects)
    }

    fun logFormatted(tag: String, format: String, vararg args: Any) {
        // Formats the message first, so the table lookup and the exact-text check match the final
        // text; for example "%s done" with "a" becomes "a done".
        val logMsg = String.format(format, *args)
        val sdkError = IgniteErrorMessages.errorMessages[logMsg]
        // When logger is null, nothing is logged, reported or cleared.
        logger?.logDebug("$tag $logMsg")
        if (sdkError != null) {
            logger?.onOdtRequestFailed(sdkError)
        }
        if ("IgniteManager : setting one dt entity" == logMsg) {
            logger?.owner?.notifyListeners()
        }
    }
}
