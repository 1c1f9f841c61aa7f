/*
 * This task reports an active user when it is invoked. It reads the last report time from dauPrefs
 * and skips the report while inside the configured cooldown. It also skips the report when no
 * report URL is configured. Otherwise it POSTs a JSON body with the device id and the publisher
 * user id on the tracker's executor, and ActiveUserReportHandler receives the response.
 */
package com.fyber.fairbid

import com.fyber.fairbid.http.connection.HttpClient
import com.fyber.fairbid.http.requests.JsonPostBodyProvider
import com.fyber.fairbid.internal.Logger
import org.json.JSONObject

internal class DauReportTask(private val dauTracker: DauTracker) : () -> Unit {

    override fun invoke() {
        val reportActiveCooldownInSec = dauTracker.mediationConfig.reportActiveCooldownInSec
        val currentTimeMillis = dauTracker.clockHelper.currentTimeMillis
        // A stored Long.MIN_VALUE, or no stored value, means no report was ever made, and it
        // becomes null.
        val lastReportTime = dauTracker.dauPrefs.getLong("report_timestamp", Long.MIN_VALUE)
            .takeIf { it != Long.MIN_VALUE }
        // Still within the cooldown period since the last report
        val isCooldown = if (reportActiveCooldownInSec != null && lastReportTime != null) {
            // With a 3600 s cooldown and a last report at 1,000,000 ms, reports are skipped until
            // the clock passes 4,600,000 ms. If either value is null, the result is null and the
            // report proceeds.
            currentTimeMillis <= lastReportTime + reportActiveCooldownInSec * 1000
        } else {
            null
        }
        if (isCooldown == true) {
            Logger.debug("ActiveUserReporter - Not reporting the DAU now, we're in the cooldown period of ${dauTracker.mediationConfig.reportActiveCooldownInSec} seconds - last reported time: ${dauTracker.dauPrefs.getLong("report_timestamp", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE }?.let { DebugTreeFormatter.formatTime(it) } ?: "Never reported"}.")
            return
        }

        // A null or empty URL ends the task silently.
        val reportUrl = dauTracker.mediationConfig.reportActiveUserUrl
            ?.takeIf { it.isNotEmpty() } ?: return

        val tracker = dauTracker
        with(tracker) {
            val haid = idProvider.findCachedAd(500L)?.key
            val publisherSuppliedUserId = userInfo.userId

            HttpClient.createHttpConnectionBuilder(reportUrl)
                .withPostBodyProvider(
                    JsonPostBodyProvider(
                        JSONObject().apply {
                            // Any exception while filling the JSON is swallowed, so the request is
                            // still sent, possibly with a partial or empty body.
                            runCatching {
                                val internalDeviceId = haid?.takeIf { it.isNotEmpty() }
                                internalDeviceId?.let { put("device_id", it) }
                                // The user id is sent only when it is non-empty and differs from
                                // the device id, so the same value is not sent twice.
                                if (!publisherSuppliedUserId.isNullOrEmpty()
                                    && publisherSuppliedUserId != haid
                                ) {
                                    put("publisher_supplied_user_id", publisherSuppliedUserId)
                                }
                            }
                        }
                    )
                )
                .withResponseHandler(ActiveUserReportHandler(this))
                .build()
                .trigger(executor)
        }
    }
}
