/*
 * Finds app-not-responding exits recorded by Android for this process and reports each one to
 * crashEventReporter when its trace mentions "com.fyber". checkForAnrs is the entry point: it
 * returns at once below Android R, and otherwise hands processHistoricalAnrs to the executor so
 * the work runs off the caller's thread. processHistoricalAnrs compares the ANR timestamps against
 * those already kept in anrStore's preferences, so an ANR is not reported again on later checks.
 * readTrace turns a trace stream into text, used both for the "com.fyber" match and for the debug
 * description that buildAnrDescription lays out as a tree.
 */
package com.fyber.fairbid

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.os.Build
import androidx.annotation.RequiresApi
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.adapter.AdapterPool
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor

internal class AnrReporter(
    val anrStore: AnrStore,
    val activityManager: ActivityManager?,
    val processId: Int,
    val packageName: String,
    val crashEventReporter: CrashEventReporter,
    executorService: ScheduledThreadPoolExecutor
) {

    /**
     * Holds the constructor's ScheduledThreadPoolExecutor, typed as the ScheduledExecutorService
     * interface.
     */
    val executorService: ScheduledExecutorService = executorService

    fun checkForAnrs(adapterPool: AdapterPool?) {
        // ActivityManager.getHistoricalProcessExitReasons only exists from API 30 (R), so older
        // devices skip the check and schedule nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Logger.debug("AnrReporter - ANR check can't be performed, unsupported Android version.")
            return
        }
        executorService.execute {
            processHistoricalAnrs(adapterPool)
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun processHistoricalAnrs(adapterPool: AdapterPool?) {
        // Passing 0 as the maximum asks for every record kept for processId; only REASON_ANR
        // entries are kept. A null activityManager or a SecurityException both give an empty list.
        val anrList: List<ApplicationExitInfo> = try {
            val version = Build.VERSION.SDK_INT
            if (version >= Build.VERSION_CODES.R) {
                activityManager?.getHistoricalProcessExitReasons(packageName, processId, 0)
                    ?.filter { it.reason == ApplicationExitInfo.REASON_ANR } ?: listOf()
            } else {
                Logger.debug("AnrReporter - Version too low")
                listOf()
            }
        } catch (e: SecurityException) {
            Logger.error("AnrReporter - Error getting historical process exit reasons: ${e.message}")
            listOf()
        }

        if (anrList.isNotEmpty()) {
            Logger.debug("AnrReporter - ANR detected - List with ${anrList.size} element(s) for process: $processId")

            //retrieve last ANRs form shared preferences to avoid duplicated entries
            val anrInputStorage = anrStore.preferences.getString("anr_timestamps", "")
                ?.split(",")
                ?.mapNotNull { it.toLongOrNull() } ?: emptyList()

            // The stored text is read as comma-separated longs. A blank or missing value splits
            // into one empty piece that toLongOrNull drops, so nothing counts as seen; for
            // example, "100,abc,200" gives [100, 200].
            Logger.debug("AnrReporter - ANR object retrieved from preferences: $anrInputStorage")

            // Filter for new ANRs
            val newAnrList = anrList.filter { !anrInputStorage.contains(it.timestamp) }

            // An ANR counts as new only when its timestamp exactly matches no stored one. Saving
            // happens only when at least one is new, and it passes the whole anrList, so ANRs that
            // were seen but not reported are stored too.
            if (newAnrList.isNotEmpty()) {
                for (info in newAnrList) {
                    // A missing trace stream gives a null stacktrace, which fails the match, so
                    // that ANR is skipped. The match ignores case.
                    val stacktrace = info.traceInputStream?.let { readTrace(it) }
                    if (stacktrace?.contains("com.fyber", ignoreCase = true) == true) {
                        // The trace text becomes the message of a RuntimeException, set as the
                        // cause of a Throwable titled "ANR Detected".
                        crashEventReporter.report(
                            Throwable("ANR Detected", RuntimeException(stacktrace)),
                            adapterPool
                        )
                        // logExitInfo calls buildAnrDescription, which asks info for its trace
                        // stream again and reads it a second time.
                        logExitInfo(info)
                    }
                }

                //save each processed ANR to preferences
                anrStore.saveAnrTimestamps(anrList)
            } else {
                Logger.debug("AnrReporter - No ANR to be reported")
            }
        } else {
            Logger.debug("AnrReporter - ANR not detected.")
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun logExitInfo(info: ApplicationExitInfo) {
        Logger.debug { buildAnrDescription(info) }
    }

    private fun buildAnrDescription(info: ApplicationExitInfo): String {

        // A null description is shown as "N/A".
        val description = info.description?.let { it } ?: "N/A"
        // processStateSummary is a byte array printed as comma-joined decimal values, so bytes 1
        // and 2 become "1,2". A null array becomes "N/A".
        val processStateSummary =
            info.processStateSummary?.joinToString(",") { it.toString() } ?: "N/A"
        val stacktrace = info.traceInputStream?.let { readTrace(it) }

        // Each field is a leaf node with no children, grouped under one "ANR Information" root.
        val node = listOf(
            DebugTreeFormatter.TreeNode("PID: ${info.pid}", emptyList()),
            DebugTreeFormatter.TreeNode("Real UID: ${info.realUid}", emptyList()),
            DebugTreeFormatter.TreeNode("Package UID: ${info.packageUid}", emptyList()),
            DebugTreeFormatter.TreeNode("Defining UID: ${info.definingUid}", emptyList()),
            DebugTreeFormatter.TreeNode("Process Name: ${info.processName}", emptyList()),
            DebugTreeFormatter.TreeNode("Reason: ${info.reason}", emptyList()),
            DebugTreeFormatter.TreeNode("Status: ${info.status}", emptyList()),
            DebugTreeFormatter.TreeNode("Importance: ${info.importance}", emptyList()),
            DebugTreeFormatter.TreeNode("PSS: ${info.pss}", emptyList()),
            DebugTreeFormatter.TreeNode("RSS: ${info.rss}", emptyList()),
            DebugTreeFormatter.TreeNode("Timestamp: ${info.timestamp}", emptyList()),
            DebugTreeFormatter.TreeNode("Description: $description", emptyList()),
            DebugTreeFormatter.TreeNode("User Handle: ${info.userHandle}", emptyList()),
            DebugTreeFormatter.TreeNode("Process State Summary: $processStateSummary", emptyList()),
            DebugTreeFormatter.TreeNode("TraceInput :$stacktrace", emptyList())
        )

        return DebugTreeFormatter.TreeNode("ANR Information", node).format()
    }

    /**
     * Reads the whole stream line by line and ends each line with "\n", so "a\nb" becomes
     * "a\nb\n". use closes the reader, and with it the stream, even if reading throws.
     */
    private fun readTrace(inputStream: InputStream): String {
        val trace = StringBuilder()
        BufferedReader(InputStreamReader(inputStream)).use { reader ->
            reader.forEachLine { line ->
                trace.append(line).append("\n")
            }
        }
        return trace.toString()
    }
}
