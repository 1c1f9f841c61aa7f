/*
 * Times a single ODT id request and reports its outcome through a reporter created for the given
 * SDK module.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Utils
import java.util.concurrent.atomic.AtomicLong

/**
 * Takes care of tracking and reporting analytics events associated with the
 * ODT ID generation process initiated from this SDK side
 *
 */

internal class OdtAnalyticsTracker(
    contextProvider: ContextReference,
    private val clockHelper: Utils.ClockHelper,
    private val odtAnalyticsReporterFactory: OdtIdEventReporter.Factory,
    private val odt: MediationAdapterSingleton
) {

    private val contextSource: ContextSource = contextProvider

    /**
     * A value of -1 means no request has started. Once the start time is set it is never reset, so
     * each tracker measures at most one request.
     */
    private val startTimeMillis = AtomicLong(-1L)

    fun trackOdtRequest(sdkModule: ProductName) {
        // compareAndSet lets only the first caller store the start time and go on; later or
        // concurrent calls return without doing anything.
        if (startTimeMillis.compareAndSet(-1L, clockHelper.getCurrentTimeMillis())) {
            val reporter = odtAnalyticsReporterFactory.create(sdkModule)
            // The listener is installed before initialize so a fast callback is not missed. Each
            // callback clears it and reports end minus start, for example 1250 − 1000 = 250 ms.
            MediationAdapterSingleton.delegate.listener = object : OdtIdListener {
                override fun onOdtId(odtId: String) {
                    val endMillis = clockHelper.getCurrentTimeMillis()
                    MediationAdapterSingleton.delegate.listener = null
                    (reporter as OdtAnalyticsReporter)
                        .reportRequestSuccess(endMillis - startTimeMillis.get())
                }

                override fun onOdtError(error: OneDtIdError) {
                    val endMillis = clockHelper.getCurrentTimeMillis()
                    MediationAdapterSingleton.delegate.listener = null
                    (reporter as OdtAnalyticsReporter)
                        .reportRequestFailure(error, endMillis - startTimeMillis.get())
                }
            }

            odt.initialize(contextSource.getContext())
            reporter.reportRequest()
        }
    }


}
