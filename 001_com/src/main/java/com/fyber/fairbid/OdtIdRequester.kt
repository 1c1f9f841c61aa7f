/*
 * Starts the Odt id request at most once per instance. The first call records its start time and
 * gets the cached analytics reporter for the calling SDK module, or creates one. It then registers
 * a listener on the PmnDelegateProvider delegate, initializes that delegate with the app context,
 * and sends an ODT_ID_REQUEST event through the reporter's blocking sender.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Utils
import java.util.concurrent.atomic.AtomicLong

internal class OdtIdRequester(
    private val contextProvider: ContextReference,
    val clockHelper: Utils.ClockHelper,
    private val odtAnalyticsReporterFactory: TestSuiteEventSenders
) {
    private val odt = PmnDelegateProvider
    val odtIdProvider get() = odt

    /**
     * -1 means no request has started; otherwise it holds the start time in milliseconds.
     */
    val odtRequestTime = AtomicLong(-1)

    fun startOdtRequest(sdkModule: AdSdk) {
        // compareAndSet lets only the first caller through, even across threads; any later call
        // returns at once, whatever module it names.
        if (!odtRequestTime.compareAndSet(-1, clockHelper.currentTimeMillis)) {
            return
        }

        // Reporters are created once per SDK module and cached in the factory
        val odtAnalyticsReporter = when (sdkModule) {
            AdSdk.FAIRBID -> {
                odtAnalyticsReporterFactory.fbEventSink
                    ?: EventDependencies(
                        odtAnalyticsReporterFactory.fbEventFactory,
                        odtAnalyticsReporterFactory.fbBlockingEventSender
                    ).also {
                        odtAnalyticsReporterFactory.fbEventSink = it
                    }
            }

            AdSdk.OFFERWALL -> {
                odtAnalyticsReporterFactory.ofwEventSink
                    ?: EventDependencies(
                        odtAnalyticsReporterFactory.ofwEventFactory,
                        odtAnalyticsReporterFactory.ofwBlockingEventSender
                    ).also {
                        odtAnalyticsReporterFactory.ofwEventSink = it
                    }
            }
        }

        // The listener is attached before initialize is called, so it is in place before
        // initialization begins.
        val listener = OdtIdRequestListener(this, odtAnalyticsReporter)
        val delegate = odt.delegate
        delegate.addListener(listener)
        delegate.initialize(contextProvider.requireContext())

        val event = odtAnalyticsReporter.eventFactory.create(AnalyticsEventType.ODT_ID_REQUEST)
        odtAnalyticsReporter.blockingEventSender.sendEvent(event, false)
    }
}
