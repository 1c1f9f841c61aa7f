/*
 * Reads this app's past process exits on Android 11 (API R) and up, and keeps only the ANR exits.
 * It reports each ANR not seen before to the crash event reporter, but only when its trace
 * mentions "com.fyber". checkForAnrs is the entry point and hands the work to the executor, so the
 * system query and trace reads run off the caller's thread. The timestamps of the ANRs found are
 * stored as a comma-separated list under "anr_timestamps" in the store's preferences. On later
 * runs, that list is what marks an ANR as already handled.
 */
package com.fyber.fairbid

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.os.Build
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.adapter.AdapterPool
import java.util.concurrent.ScheduledThreadPoolExecutor

internal class AnrReporter(
    private val anrStore: AnrStore,
    private val activityManager: ActivityManager?,
    private val pid: Int,
    private val packageName: String,
    private val crashEventReporter: CrashEventReporter,
    private val executorService: ScheduledThreadPoolExecutor
) {

    /**
     * Returns at once below API R, because ApplicationExitInfo and getHistoricalProcessExitReasons
     * exist only from R. The pool is passed unchanged to the crash report call.
     */
    fun checkForAnrs(pool: AdapterPool?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Logger.debug("AnrReporter - ANR check can't be performed, unsupported Android version.")
            return
        }
        executorService
            .execute { reportHistoricalAnrs(pool) }

    }

    companion object {
        /**
         * Builds a labelled tree of the exit record's fields for debug logging. A null description
         * or state summary becomes "N/A", and a null trace stream prints as "null".
         */
        private fun describeExitInfo(info: ApplicationExitInfo): String {
            val description = info.description ?: "N/A"
            val processStateSummary = info.processStateSummary?.joinToString(",") ?: "N/A"
            val traceInput = info.traceInputStream?.readAsString()
            return TreeNode(
                "ANR Information",
                listOf(
                    TreeNode("PID: ${info.pid}", emptyList()),
                    TreeNode("Real UID: ${info.realUid}", emptyList()),
                    TreeNode("Package UID: ${info.packageUid}", emptyList()),
                    TreeNode("Defining UID: ${info.definingUid}", emptyList()),
                    TreeNode("Process Name: ${info.processName}", emptyList()),
                    TreeNode("Reason: ${info.reason}", emptyList()),
                    TreeNode("Status: ${info.status}", emptyList()),
                    TreeNode("Importance: ${info.importance}", emptyList()),
                    TreeNode("PSS: ${info.pss}", emptyList()),
                    TreeNode("RSS: ${info.rss}", emptyList()),
                    TreeNode("Timestamp: ${info.timestamp}", emptyList()),
                    TreeNode("Description: $description", emptyList()),
                    TreeNode("User Handle: ${info.userHandle}", emptyList()),
                    TreeNode("Process State Summary: $processStateSummary", emptyList()),
                    TreeNode("TraceInput :$traceInput", emptyList())
                )
            ).toTreeString()
        }

        private fun logExitInfo(info: ApplicationExitInfo) {
            Logger.debug { describeExitInfo(info) }
        }

        /**
         * A null manager gives an empty list through the trailing elvis. A maxNum of 0 asks the
         * system for all matching records, and a SecurityException is logged and also gives an
         * empty list.
         */
        private fun ActivityManager?.getAnrList(
            packageName: String,
            pid: Int
        ): List<ApplicationExitInfo> {
            return try {
                this?.getHistoricalProcessExitReasons(packageName, pid, 0)
                    ?.filter { it.reason == ApplicationExitInfo.REASON_ANR }
            } catch (e: SecurityException) {
                Logger.error("AnrReporter - Error getting historical process exit reasons: ${e.message}")
                emptyList()
            } ?: emptyList()
        }

        /**
         * Declared as an AnrReporter extension so that it can read the reporter's private fields.
         * The version check repeats the one in checkForAnrs, so the R-only API is called only
         * under a guard.
         */
        private fun AnrReporter.reportHistoricalAnrs(pool: AdapterPool?) {
            val anrList: List<ApplicationExitInfo> = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> activityManager.getAnrList(
                    packageName,
                    pid
                )

                else -> {
                    Logger.debug("AnrReporter - Version too low")
                    emptyList()
                }
            }
            if (anrList.isNotEmpty()) {
                Logger.debug("AnrReporter - ANR detected - List with ${anrList.size} element(s) for process: $pid")
                // A missing key reads as "", which splits to a single empty item that toLongOrNull
                // drops, giving an empty list. Example: "100,200" gives [100, 200].
                val timestamps = anrStore.preferences
                    .getString("anr_timestamps", "")
                    ?.split(",")
                    ?.mapNotNull { it.toLongOrNull() }
                    .orEmpty()
                Logger.debug("AnrReporter - ANR object retrieved from preferences: $timestamps")

                // Example: stored [100, 200] and current timestamps [200, 300] leave only the ANR
                // at 300 as new.
                val newAnrs = anrList.filter { !timestamps.contains(it.timestamp) }
                if (newAnrs.isNotEmpty()) {
                    newAnrs.forEach { info ->
                        val traceAsString: String? = info.traceInputStream?.readAsString()
                        // ANRs whose trace lacks "com.fyber" (case ignored) are not reported, but
                        // their timestamps are still saved below, so they are never checked again.
                        if (traceAsString?.contains("com.fyber", ignoreCase = true) == true) {
                            val throwable = Throwable("ANR Detected", RuntimeException(traceAsString))
                            crashEventReporter.reportException(throwable, pool, false, null)
                            logExitInfo(info)
                        }
                    }
                    // Replaces the stored list with the timestamps of every ANR the system
                    // returned this time, and does not merge it with the old list. An entry the
                    // system no longer returns therefore drops out.
                    val updatedTimestampsString =
                        anrList.map { it.timestamp }.joinToString(separator = ",")
                    anrStore.preferences.edit()
                        .putString("anr_timestamps", updatedTimestampsString).apply()
                    Logger.debug("AnrStore - ANR timestamp is saved [$updatedTimestampsString]")
                } else {
                    Logger.debug("AnrReporter - No ANR to be reported")
                }
            } else {
                Logger.debug("AnrReporter - ANR not detected.")
            }
        }
    }
}
