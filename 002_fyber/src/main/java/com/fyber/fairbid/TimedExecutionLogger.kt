/*
 * Logs one benchmark entry: run stamps the current time and thread into the shared startTime and
 * startThread holders, then renders a tree with the description and five timing lines. The start
 * of the interval is read from endTime and endThread, so other code must fill those holders before
 * run is called. Nothing is recorded or logged unless benchmarking is enabled.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import kotlin.jvm.internal.Ref
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * The Ref holders are shared mutable cells, so values written by run are visible to whoever passed
 * them in.
 */
class TimedExecutionLogger(
    val startTime: Ref.LongRef,
    val startThread: Ref.ObjectRef<Thread?>,
    val description: String,
    val endTime: Ref.LongRef,
    val endThread: Ref.ObjectRef<Thread?>
) : DebugTreeFormatter.Callback {
    /**
     * Example: endTime.element is 1000 and the clock reads 1250. The log then shows start 1000,
     * end 1250 and "Duration - 250ms". The thread lines name endThread as the start thread and the
     * current thread as the end thread, and print null when a holder is empty.
     */
    override fun run() {
        if (DebugTreeFormatter.isBenchmarkEnabled()) {
            startTime.element = System.currentTimeMillis()
            startThread.element = Thread.currentThread()
            Logger.debug(
                DebugTreeFormatter.TreeNode(
                    leaf = description,
                    children = listOf(
                        DebugTreeFormatter.TreeNode(
                            leaf = "Start time: - ${DebugTreeFormatter.formatTime(endTime.element)}",
                            children = listOf()
                        ),
                        DebugTreeFormatter.TreeNode(
                            leaf = "End time: - ${DebugTreeFormatter.formatTime(startTime.element)}",
                            children = listOf()
                        ),
                        DebugTreeFormatter.TreeNode(
                            leaf = "Duration - ${(startTime.element - endTime.element).toDuration(DurationUnit.MILLISECONDS)}",
                            children = listOf()
                        ),
                        DebugTreeFormatter.TreeNode(
                            leaf = "Start thread - ${endThread.element?.name}",
                            children = listOf()
                        ),
                        DebugTreeFormatter.TreeNode(
                            leaf = "End thread - ${startThread.element?.name}",
                            children = listOf()
                        )
                    )
                ).render()
            )
        }
    }
}
