/*
 * Handles a fatal SDK error: it logs the error, reports the crash when an application context
 * exists, shuts down the shared executor, disables the SDK, and in debug builds exits the process
 * five seconds later.
 */
package com.fyber.fairbid

import com.fyber.FairBid
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.internal.FairBidServiceLocator
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils

internal class CrashHandler(private val components: FairBidServiceLocator) {

    fun handleError(t: Throwable) {
        Logger.error("FairBid has encountered an error and is shutting down in 5 seconds.", t)

        val context = FairBidInternal.serviceLocator.getContextProvider().applicationContext
        context?.let {
            // The adapter pool is read only after FairBid has started; before that, the report
            // carries null.
            val adapterPool = if (FairBid.hasStarted()) FairBidInternal.adapterPool() else null
            val eventReporter =
                FairBidInternal.serviceLocator.crashEventReporter.value as CrashReportHandler
            // The executor shutdown is passed to the reporter as its completion Runnable. When
            // there is no context, the shutdown runs at once instead.
            eventReporter.reportException(
                t,
                adapterPool,
                true,
                Runnable { shutdownExecutor(components) })
        } ?: shutdownExecutor(components)

        FairBidInternal.serviceLocator.fairBidState.value.disableSDK()

        if (context != null && Utils.isDebug(context)) {
            components.mainHandler.value.postDelayed({ exitProcess() }, 5000L)
        }
    }

    companion object {
        private fun shutdownExecutor(components: FairBidServiceLocator) {
            components.executor.value.shutdown()
        }

        private fun exitProcess() {
            System.exit(0)
        }
    }
}
