/*
 * Prefixes debug log lines with the current thread name, a fixed descriptor and the hex identity
 * hash of a given object. It then runs the message through a caller-supplied formatter before
 * handing the text to Logger.debug.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import java.util.Locale

class DescriptiveLogger(
    private val loggerDescriptor: String,
    objectLogger: Any,
    private val formatLog: (String) -> String
) {

    private val objectIdentityHash = Integer.toHexString(System.identityHashCode(objectLogger))

    fun debug(message: String) = Logger.debug {
        formatMessage(message)
    }

    fun debugFormatted(message: String?, vararg args: Any) = Logger.debug {
        formatMessageWithArgs(message, args)
    }

    private fun formatMessageWithArgs(message: String?, args: Array<out Any>): String {
        // A null message throws here. Locale.ENGLISH keeps number formatting, such as the decimal
        // point, independent of device settings.
        val formattedMessage = String.format(Locale.ENGLISH, message!!, *args)
        return formatMessage(formattedMessage)
    }

    private fun formatMessage(message: String): String {
        return Thread.currentThread().name + ": " + loggerDescriptor + " (" + objectIdentityHash + ") - " + formatLog(message)
    }
}
