/*
 * Records the server-provided init timestamp in the analytics data holder, then fills in three
 * first-start markers in shared preferences only where none exists yet. StartEventResponseHandler
 * calls this after a valid reply.
 */
package com.fyber.fairbid

internal class InstallTimestampHandler(
    private val dataHolder: AnalyticsDataHolder,
    queuingEventSender: QueuingEventSender,
    private val installMetricsManager: AdapterBundle
) : StartEventResponseHandler(queuingEventSender, SdkLogSink) {

    override fun handleInitTimestamp(sdkInitTimestamp: Long) {
        this.dataHolder.setInitTimestamp(sdkInitTimestamp)
        // only the first known start timestamps are stored
        if (installMetricsManager.storage.sharedPreferences.getLong("first_app_version_start_timestamp", -1L) == -1L) {
            installMetricsManager.storage.setFirstAppVersionStartTimestamp(sdkInitTimestamp)
        }
        if (installMetricsManager.storage.sharedPreferences.getLong("first_sdk_start_timestamp", -1L) == -1L) {
            installMetricsManager.storage.setFirstSdkStartTimestamp(sdkInitTimestamp)
        }
        if (installMetricsManager.storage.sharedPreferences.getLong("first_sdk_version_start_timestamp", -1L) == -1L) {
            installMetricsManager.storage.setFirstSdkVersionStartTimestamp(sdkInitTimestamp)
        }
    }
}
