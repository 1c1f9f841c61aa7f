/*
 * Reports an uncaught exception to the crash reporter, then passes it on to the handler that was
 * installed before this one.
 */
package com.fyber.fairbid

import com.fyber.FairBid
import com.fyber.fairbid.ads.OfferWall
import com.fyber.fairbid.internal.MediationDependencies
import java.util.concurrent.atomic.AtomicBoolean

internal class FairBidUncaughtExceptionHandler(
    private val previousHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {
    private val handling = AtomicBoolean(false)

    override fun uncaughtException(thread: Thread, exception: Throwable) {
        // Only the first exception is handled; any later call, from any thread, returns without
        // reporting or forwarding.
        if (handling.compareAndSet(false, true)) {
            try {
                // FairBid takes precedence and its report includes the adapter pool; if only
                // OfferWall has started, the report has no pool, and if neither has started
                // nothing is reported.
                when {
                    FairBid.hasStarted() -> {
                        val mainComponent = MediationDependencies.mainComponent
                        val adapterPool = mainComponent.adapterPool()
                        mainComponent.crashReporter().report(exception, adapterPool)
                    }

                    OfferWall.isStarted() -> MediationDependencies.mainComponent.crashReporter()
                        .report(exception, null)
                }
            } catch (t: Exception) {
                t.printStackTrace()
            } finally {
                previousHandler?.uncaughtException(thread, exception)
            }
        }
    }

}
