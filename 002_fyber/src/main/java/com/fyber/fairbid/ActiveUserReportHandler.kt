/*
 * Records when a daily-active-user report last succeeded. process returns the content type as the
 * callback context and leaves the body stream unread. onSuccess stores the tracker's current clock
 * time under "report_timestamp" in its preferences. onError only logs, so the previously stored
 * timestamp is kept.
 */
package com.fyber.fairbid

import com.fyber.fairbid.http.responses.ResponseHandler
import com.fyber.fairbid.internal.Logger
import java.io.InputStream

/**
 * Handles the [DauTracker] response so that we can store the sending timestamp if the call was successful.
 */
internal class ActiveUserReportHandler(private val activeUserReporter: DauTracker) :
    ResponseHandler<Any?> {
    override fun process(responseCode: Int, contentType: String?, inputStream: InputStream): Any? =
        contentType

    override fun onSuccess(
        responseCode: Int,
        headers: Map<String, List<String>>,
        context: Any?
    ) {
        val now = activeUserReporter.clockHelper.currentTimeMillis
        Logger.debug(
            "ActiveUserReporter - DAU response was successful, storing the " +
                    "current timestamp [${DebugTreeFormatter.formatTime(now)}]"
        )
        // apply() writes asynchronously, and the value stored is the same clock reading that was
        // logged above.
        activeUserReporter.dauPrefs.edit().putLong("report_timestamp", now).apply()
    }

    override fun onError(
        responseCode: Int,
        headers: Map<String, List<String>>,
        context: Any?,
        message: String?
    ) {
        Logger.debug("ActiveUserReporter - DAU response was unsuccessful, we're not keeping the time.")
    }
}
