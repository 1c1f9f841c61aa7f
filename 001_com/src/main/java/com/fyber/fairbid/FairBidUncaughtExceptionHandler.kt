/*
 * Reports a crash to the crash report handler before passing it on. Reporting with the analytics
 * registry happens only after FairBid has started. If only the offer wall has started, it reports
 * with a null registry. If neither has started, nothing is reported.
 */
package com.fyber.fairbid

import com.fyber.FairBid
import com.fyber.fairbid.ads.OfferWall
import com.fyber.fairbid.internal.FairBidInternal
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reports the first uncaught exception and then passes it on
 * to the previous exception handler.
 *
 * [AtomicBoolean] makes sure only the first exception is handled.
 */
class FairBidUncaughtExceptionHandler(
    private val previousHandler: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {
    private val isHandlingCrash = AtomicBoolean(false)

    override fun uncaughtException(
        thread: Thread,
        exception: Throwable
    ) {
        // `compareAndSet` lets exactly one call through. Calls made after the flag flips do
        // nothing at all, not even forwarding.
        if (isHandlingCrash.compareAndSet(false, true)) {
            try {
                reportCrash(exception)
            } catch (e: Exception) {
                // A failure inside reporting is only printed, so it cannot replace the original
                // crash.
                e.printStackTrace()
            } finally {
                // Forwarding sits in `finally`, so it runs even when reporting throws. It is
                // skipped when no previous handler exists.
                previousHandler?.uncaughtException(thread, exception)
            }
        }
    }

    private fun reportCrash(exception: Throwable) {
        if (FairBid.hasStarted()) {
            val analyticsRegistry = FairBidInternal.getAdapterPool()
            FairBidInternal.dependencies.crashReportHandler
                .reportException(
                    exception,
                    analyticsRegistry,
                    false,
                    null
                )
        } else if (OfferWall.isStarted()) {
            val analyticsRegistry = null
            FairBidInternal.dependencies.crashReportHandler
                .reportException(
                    exception,
                    analyticsRegistry,
                    false,
                    null
                )
        }
    }
}
