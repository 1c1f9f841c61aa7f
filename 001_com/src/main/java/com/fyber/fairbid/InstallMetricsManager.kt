/*
 * Gives the install metrics attached to the start and crash events: the start counters and, for
 * each first start, its time and how many hours ago it was.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Utils

class InstallMetricsManager(
    val storage: SdkStartCounters,
    private val clockHelper: Utils.ClockHelper
) {
    val metrics: Map<String, Any?>
        get() {
            val preferences = storage.preferences
            val now = clockHelper.currentTimeMillis
            val result = linkedMapOf<String, Any?>()
            COUNTERS.forEach { key -> result[key] = preferences.getInt(key, 0) }
            FIRST_STARTS.forEach { (key, hoursKey) ->
                val timestamp = preferences.getLong(key, -1L)
                if (timestamp != -1L) {
                    result[key] = timestamp
                    result[hoursKey] = (now - timestamp) / HOUR_MILLIS
                }
            }
            return result
        }

    companion object {
        private const val HOUR_MILLIS = 3_600_000L
        private val COUNTERS = listOf("num_sdk_starts", "num_app_version_starts", "num_sdk_version_starts")
        private val FIRST_STARTS = listOf(
            "first_sdk_start_timestamp" to "hours_since_first_sdk_start",
            "first_app_version_start_timestamp" to "hours_since_first_app_version_start",
            "first_sdk_version_start_timestamp" to "hours_since_first_sdk_version_start"
        )
    }
}
