/*
 * Builds debug log lines tagged with the thread name, a descriptor and the identity hash of a
 * given object, so output from different instances can be told apart. log and logFormatted pass
 * lambdas to Logger.debug. The companion assembles each line, applying formatLog to the message
 * last.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import java.util.Locale

class ObjectLogger(
    val loggerDescriptor: String,
    objectLogger: Any,
    // applied to each message before it is logged
    val formatLog: (String) -> String
) {
    // since we want to log the identity of the object associated with this logger we must generate or take a hash code from it
    val objectHash : String = Integer.toHexString(System.identityHashCode(objectLogger))
    companion object {
        fun describe(logger: ObjectLogger, logDescription: String): String {
            // With thread "main", descriptor "Banner" and hash "1a2b", the message "loaded" gives
            // "main: Banner (1a2b) - loaded", after formatLog has run on the message.
            return "${Thread.currentThread().name}: ${logger.loggerDescriptor} (${logger.objectHash}) - ${logger.formatLog(logDescription)}"
        }
        fun describeFormatted(logger: ObjectLogger, logDescription: String?, vararg logArgs: Any?): String {
            // Formatting uses the English locale, so numbers do not vary with the device locale. A
            // null message throws NullPointerException at the !!.
            val formattedLog = String.format((Locale.ENGLISH as Locale), logDescription!!, *logArgs)
            return "${Thread.currentThread().name}: ${logger.loggerDescriptor} (${logger.objectHash}) - ${logger.formatLog(formattedLog)}"
        }
    }
    fun log(logMessage: String) {
        Logger.debug {
            // The thread name is read when Logger.debug runs the lambda.
            describe(this, logMessage)
        }
    }

    fun logFormatted(logMessage: String?, vararg logArgs: Any?) {
        // formatting is deferred until the message is actually logged
        Logger.debug {
            describeFormatted(this, logMessage, *logArgs)
        }
    }

}
