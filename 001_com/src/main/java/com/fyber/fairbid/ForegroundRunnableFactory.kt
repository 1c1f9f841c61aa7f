/*
 * What the event senders need to hold their sends while the app is in the background: the app's
 * foreground signal (paused while in the background) and the executor.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.PauseSignal
import com.fyber.fairbid.internal.ContextReference
import java.util.concurrent.ScheduledThreadPoolExecutor

class ForegroundRunnableFactory internal constructor(
    private val contextReference: ContextReference,
    val executor: ScheduledThreadPoolExecutor
) {
    val foregroundState: PauseSignal
        get() = contextReference.backgroundSignal
}
