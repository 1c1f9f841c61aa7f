/*
 * A stand-alone AdDisplay that exists before a network's display does. Until bindDisplay is
 * called, it reports that it is not waiting for an activity and has no billable impression
 * support. bindDisplay copies the network display's billable impression support and delegates the
 * waiting check to it. It also relays the network display's futures and event streams onto this
 * object's own, on the given executor.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.FutureBinder
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.EventStream
import java.util.concurrent.ScheduledThreadPoolExecutor

internal class WaitingAdDisplay : AdDisplay(AdDisplay.newBuilder()) {

    /**
     * This is null until bindDisplay. After that, the network display is queried on every call.
     */
    var waitingForActivityCheck: (() -> Boolean)? = null

    override fun isWaitingForActivity(): Boolean = waitingForActivityCheck?.invoke() ?: false

    private var billableImpressionSupported = false

    override fun supportsBillableImpressionCallback(): Boolean = billableImpressionSupported

    fun bindDisplay(networkAdDisplay: AdDisplay, executorService: ScheduledThreadPoolExecutor) {
        // The value is read once at bind time, so later changes on the network display are not
        // reflected.
        this.billableImpressionSupported = networkAdDisplay.supportsBillableImpressionCallback()
        this.waitingForActivityCheck = { networkAdDisplay.isWaitingForActivity() }

        // Forward every callback of the network's display to this one
        FutureBinder.bind(networkAdDisplay.adDisplayedListener, adDisplayedListener, executorService)
        EventStream.bind(networkAdDisplay.displayEventStream, displayEventStream, executorService)
        EventStream.bind(networkAdDisplay.clickEventStream, clickEventStream, executorService)
        FutureBinder.bind(networkAdDisplay.closeListener, closeListener, executorService)
        FutureBinder.bind(networkAdDisplay.rewardListener, rewardListener, executorService)
        FutureBinder.bind(networkAdDisplay.billableImpressionListener, billableImpressionListener, executorService)
    }

}
