/*
 * Handles the start event's init timestamp. It saves the timestamp on the data holder, then writes
 * it as the first-app-version, first-SDK and first-SDK-version start timestamp, each only while
 * that preference still holds its -1 default.
 */
package com.fyber.fairbid

internal class FirstStartTimestampRecorder(
    private val dataHolder: DataHolder,
    queuingEventSender: QueuingEventSender,
    private val installMetricsManager: InstallMetricsManager
) : StartEventResponseHandler(queuingEventSender, ConsoleLogSink) {

    /**
     * The cast requires dataHolder to be a DataHolderImpl; any other implementation throws
     * ClassCastException before any timestamp is saved.
     */
    override fun onInitTimestamp(timestamp: Long) {
        (dataHolder as DataHolderImpl).initTimestamp = timestamp
        // Only the first start of each kind is recorded
        if (installMetricsManager.storage.preferences.getLong("first_app_version_start_timestamp", -1L) == -1L) {
            installMetricsManager.storage.setFirstAppVersionStartTimestamp(timestamp)
        }
        if (installMetricsManager.storage.preferences.getLong("first_sdk_start_timestamp", -1L) == -1L) {
            installMetricsManager.storage.setFirstSdkStartTimestamp(timestamp)
        }
        if (installMetricsManager.storage.preferences.getLong("first_sdk_version_start_timestamp", -1L) == -1L) {
            installMetricsManager.storage.setFirstSdkVersionStartTimestamp(timestamp)
        }
    }
}
