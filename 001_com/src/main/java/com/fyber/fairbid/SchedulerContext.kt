/*
 * Holds the scheduled executor, the clock helper and the event reporter, so they can be passed
 * together as one object.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Utils
import java.util.concurrent.ScheduledThreadPoolExecutor

internal class SchedulerContext(
    val scheduledExecutorService: ScheduledThreadPoolExecutor,
    val clockHelper: Utils.ClockHelper,
    val analyticsReporter: MediationEventReporter
)
