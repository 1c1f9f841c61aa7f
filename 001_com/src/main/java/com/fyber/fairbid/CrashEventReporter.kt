/*
 * Reports an exception that escaped the SDK (a crash, or an ANR traced to it) as an analytics
 * event.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.adapter.AdapterPool

interface CrashEventReporter {
    fun reportException(
        exception: Throwable,
        adapterPool: AdapterPool?,
        wrappedRunnable: Boolean,
        postReportRunnable: Runnable?
    )
}
