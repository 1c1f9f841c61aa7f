/*
 * Handles the reply to the daily active user report. The response body passes through unchanged. A
 * success stores the current clock time in the reporter's preferences under report_timestamp. An
 * error only logs, which leaves the earlier timestamp in place.
 */
package com.fyber.fairbid

import com.fyber.fairbid.http.responses.ResponseHandler
import com.fyber.fairbid.internal.Logger
import java.io.InputStream

internal class ActiveUserResponseHandler(
    private val reporter: ActiveUserReporter
) : ResponseHandler<Any?> {

    override fun process(status: Int, body: String?, inStream: InputStream): Any? {
        return body
    }

    override fun onSuccess(status: Int, headers: Map<String, List<String>>, result: Any?) {
        val currentTimeMillis = reporter.clockHelper.currentTimeMillis
        Logger.debug(
            "ActiveUserReporter - DAU response was successful, storing the current timestamp [${
                BenchmarkLogger.formatTimestamp(currentTimeMillis)
            }]"
        )
        // apply() saves the preference asynchronously, without blocking the callback.
        reporter.userInfoSharedPreferences.edit().putLong("report_timestamp", currentTimeMillis).apply()
    }

    override fun onError(status: Int, headers: Map<String, List<String>>, result: Any?, errorMessage: String?) {
        Logger.debug("ActiveUserReporter - DAU response was unsuccessful, we're not keeping the time.")
    }
}
