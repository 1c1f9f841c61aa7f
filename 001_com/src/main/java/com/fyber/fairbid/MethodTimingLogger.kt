/*
 * Logs how long a timed section took, as a tree-shaped debug message, and only while
 * BenchmarkLogger.lazyBenchmark holds true. The start time and start thread are read from shared
 * mutable refs filled elsewhere. logDuration fills the end refs itself, so it must run after the
 * start refs are written.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import kotlin.jvm.internal.Ref
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class MethodTimingLogger(
    private val endTimeRef: Ref.LongRef,
    private val endThreadRef: Ref.ObjectRef<Thread?>,
    private val description: String,
    private val startTimeRef: Ref.LongRef,
    private val startThreadRef: Ref.ObjectRef<Thread?>
) {
    internal fun logDuration() {
        if (BenchmarkLogger.lazyBenchmark.value == true) {
            // The end time and end thread are written back into the shared refs, so anything else
            // holding those refs can read them after this call.
            endTimeRef.element = System.currentTimeMillis()
            endThreadRef.element = Thread.currentThread()

            val startTime = startTimeRef.element
            val startThread = startThreadRef.element
            val endTime = endTimeRef.element
            val endThread = endThreadRef.element

            // The duration is end minus start as a Kotlin Duration, so 1500 ms prints as 1.5s. A
            // thread that is still null prints as the text null.
            Logger.debug(
                TreeNode(
                    description,
                    listOf(
                        TreeNode("Start time: - ${
                            BenchmarkLogger.formatTimestamp(
                                startTime
                            )
                        }", emptyList()),
                        TreeNode("End time: - ${
                            BenchmarkLogger.formatTimestamp(
                                endTime
                            )
                        }", emptyList()),
                        TreeNode("Duration - ${
                            (endTime - startTime).toDuration(DurationUnit.MILLISECONDS)
                        }", emptyList()),
                        TreeNode("Start thread - ${startThread?.name}", emptyList()),
                        TreeNode("End thread - ${endThread?.name}", emptyList())
                    )
                ).toTreeString()
            )
        }
    }
}
