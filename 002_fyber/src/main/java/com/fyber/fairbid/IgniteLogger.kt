/*
 * Adapts the authenticator's ILogger to a ResultCallback. Every level formats its message and
 * forwards it with a level tag such as "(w)". Formatted texts found in IgniteErrorMessages also
 * produce an error code. One exact message signals completion.
 */
package com.fyber.fairbid

import com.welsavel.ignite.authenticator.logger.ILogger

class IgniteLogger(listener: AuthEventListener?) : ILogger {

    /**
     * The listener is held through its ResultCallback type, and when it is null every callback is
     * skipped.
     */
    val logger: ResultCallback? = listener

    override fun v(message: String, vararg args: Any?) {
        logMessage("(v)", message, *args)
    }

    override fun d(message: String, vararg args: Any?) {
        logMessage("(d)", message, *args)
    }

    override fun i(message: String, vararg args: Any?) {
        logMessage("(i)", message, *args)
    }

    override fun w(message: String, vararg args: Any?) {
        logMessage("(w)", message, *args)
    }

    override fun e(message: String, vararg args: Any?) {
        logMessage("(e)", message, *args)
    }

    /**
     * The first parameter is the level tag and the second is the format string. For example, w("x
     * %d", 3) formats to "x 3" and sends "(w) x 3" to onErrorMessage.
     */
    fun logMessage(message: String, format: String, vararg args: Any?) {
        val logMsg = String.format(format, *args)
        // The lookup uses the fully formatted text, so any message with arguments has to match an
        // errorMessages key after substitution.
        val errorByIgniteMessage = IgniteErrorMessages.errorMessages[logMsg]
        // Sent for every level, not only for e().
        logger?.onErrorMessage("$message $logMsg")
        if (errorByIgniteMessage != null) {
            logger?.onErrorCode(errorByIgniteMessage)
        }
        // Only this exact formatted text triggers onComplete, and it can do so at any level.
        if (logMsg == "IgniteManager : setting one dt entity") {
            logger?.onComplete()
        }
    }
}
